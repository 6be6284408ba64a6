/*
 * Keeps every soul link between two living entities in one store attached to the overworld, so
 * links survive restarts and are shared by all dimensions. Each record holds two member
 * references, a shared maximum and current health pool, and a terminal state. Members are matched
 * by entity UUID or, for familiars, by charm and owner UUIDs. Each linked entity carries the link
 * id in its persistent data as a fast lookup, and attach keeps that tag and the stored UUID
 * current whenever a member is found again.
 */
package com.nortevia.ritual;

import com.nortevia.familiar.FamiliarData;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

final class SoulLinkSavedData extends SavedData {
    /**
     * Key under which each linked entity's persistent data stores its link id; recordFor reads it
     * and deletes it once it no longer points to a valid link.
     */
    static final String ENTITY_LINK_TAG = "iModeSoulLinkId";
    private static final String DATA_NAME = "imode_soul_links";

    /**
     * Keyed by link id; insertion order fixes the save order and which link the familiar scan in
     * recordFor finds first when several match.
     */
    private final Map<UUID, LinkRecord> links = new LinkedHashMap<>();

    static SoulLinkSavedData get(MinecraftServer server) {
        // The data lives only with the overworld, so every dimension shares one set of links;
        // without that level there is nowhere to load from, hence the exception.
        ServerLevel overworld = server.m_129880_(Level.f_46428_);
        if (overworld == null) {
            throw new IllegalStateException("Cannot access overworld SavedData for Soul Link");
        }

        // Returns the stored instance, built by load from saved data or by the constructor when
        // none exists yet.
        return overworld.m_8895_().m_164861_(
                SoulLinkSavedData::load,
                SoulLinkSavedData::new,
                DATA_NAME
        );
    }

    static SoulLinkSavedData load(CompoundTag tag) {
        SoulLinkSavedData data = new SoulLinkSavedData();
        ListTag linksTag = tag.m_128437_("Links", 10);
        for (int i = 0; i < linksTag.size(); i++) {
            CompoundTag linkTag = linksTag.m_128728_(i);
            // Entries lacking an id or either member are dropped rather than half-loaded.
            if (!linkTag.m_128403_("Id") || !linkTag.m_128425_("First", 10) || !linkTag.m_128425_("Second", 10)) {
                continue;
            }

            // A stored max below 1 is raised to 1 and a negative health to 0.
            LinkRecord record = new LinkRecord(
                    linkTag.m_128342_("Id"),
                    MemberRef.load(linkTag.m_128469_("First")),
                    MemberRef.load(linkTag.m_128469_("Second")),
                    Math.max(1.0F, linkTag.m_128457_("SharedMax")),
                    Math.max(0.0F, linkTag.m_128457_("SharedHealth")),
                    linkTag.m_128471_("Terminal"),
                    linkTag.m_128445_("TerminalTarget")
            );
            // Health is capped only after both clamps run, so SharedMax 0 with SharedHealth 5
            // loads as max 1, health 1.
            record.sharedHealth = Math.min(record.sharedMax, record.sharedHealth);
            data.links.put(record.id, record);
        }

        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        // Writes the same keys load reads, with links in map order.
        ListTag linksTag = new ListTag();
        for (LinkRecord record : links.values()) {
            CompoundTag linkTag = new CompoundTag();
            linkTag.m_128362_("Id", record.id);
            linkTag.m_128365_("First", record.first.save());
            linkTag.m_128365_("Second", record.second.save());
            linkTag.m_128350_("SharedMax", record.sharedMax);
            linkTag.m_128350_("SharedHealth", record.sharedHealth);
            linkTag.m_128379_("Terminal", record.terminal);
            linkTag.m_128344_("TerminalTarget", record.terminalTarget);
            linksTag.add(linkTag);
        }
        tag.m_128365_("Links", linksTag);
        return tag;
    }

    LinkRecord create(LivingEntity first, LivingEntity second) {
        UUID linkId = UUID.randomUUID();
        // The pool starts at the larger maximum and the larger current value, capped by that
        // maximum: maxima 20 and 30 with values 8 and 25 give max 30, health 25.
        float sharedMax = Math.max(first.m_21233_(), second.m_21233_());
        float sharedHealth = Math.min(sharedMax, Math.max(first.m_21223_(), second.m_21223_()));
        LinkRecord record = new LinkRecord(
                linkId,
                MemberRef.of(first),
                MemberRef.of(second),
                sharedMax,
                sharedHealth,
                false,
                (byte) 0
        );
        links.put(linkId, record);
        // Both members are tagged at once so later recordFor calls take the fast path.
        attach(record, first);
        attach(record, second);
        this.m_77762_();
        return record;
    }

    Optional<LinkRecord> recordFor(LivingEntity entity) {
        CompoundTag entityData = entity.getPersistentData();
        // Fast path: the tag names a link, trusted only if that link still exists and still lists
        // this entity.
        if (entityData.m_128403_(ENTITY_LINK_TAG)) {
            UUID linkId = entityData.m_128342_(ENTITY_LINK_TAG);
            LinkRecord record = links.get(linkId);
            if (record != null && record.memberFor(entity) != null) {
                attach(record, entity);
                return Optional.of(record);
            }
            // A stale tag from a removed link or a non-member is deleted so it is not checked
            // again.
            entityData.m_128473_(ENTITY_LINK_TAG);
        }

        // A familiar may come back as a new entity without the tag, so the links are scanned for a
        // charm and owner match; any other entity without a valid tag counts as unlinked.
        if (FamiliarData.isFamiliar(entity)) {
            for (LinkRecord record : links.values()) {
                if (record.memberFor(entity) != null) {
                    // Re-stamping the tag and refreshing the member's UUID lets the next lookup
                    // take the fast path.
                    attach(record, entity);
                    return Optional.of(record);
                }
            }
        }

        return Optional.empty();
    }

    boolean isLinked(LivingEntity entity) {
        // Goes through recordFor, so it also repairs or deletes the entity's tag.
        return recordFor(entity).isPresent();
    }

    LivingEntity resolveOther(MinecraftServer server, LinkRecord record, LivingEntity entity) {
        // Returns null when the entity is on neither side or the partner cannot be found.
        MemberRef member = record.memberFor(entity);
        if (member == null) {
            return null;
        }

        // Compares references, since memberFor returns the record's own MemberRef objects.
        MemberRef other = member == record.first ? record.second : record.first;
        LivingEntity resolved = resolve(server, other);
        if (resolved != null) {
            // Attaching the found partner keeps its stored UUID current after a resummon.
            attach(record, resolved);
        }
        return resolved;
    }

    LivingEntity resolve(MinecraftServer server, MemberRef member) {
        // Tries an online player with the stored UUID, then each level for a living entity with
        // it, then, for a member with charm and owner, the entity summoned from the matching charm
        // its online owner carries; null if every step fails.
        ServerPlayer player = server.m_6846_().m_11259_(member.entityId);
        if (player != null) {
            return player;
        }

        for (ServerLevel level : server.m_129785_()) {
            Entity entity = level.m_8791_(member.entityId);
            // A non-living entity with that UUID is skipped and the search moves to the next
            // level.
            if (entity instanceof LivingEntity living) {
                return living;
            }
        }

        if (member.charmId != null && member.ownerId != null) {
            ServerPlayer owner = server.m_6846_().m_11259_(member.ownerId);
            if (owner != null) {
                Optional<ItemStack> charm = FamiliarData.findMatchingCharm(owner, member.charmId);
                if (charm.isPresent()) {
                    Optional<LivingEntity> summoned =
                            FamiliarData.findSummonedEntity(server, charm.get());
                    return summoned.orElse(null);
                }
            }
        }

        return null;
    }

    void updateSharedHealth(LinkRecord record, float health) {
        // Clamped into 0..sharedMax: with max 30, passing 35 stores 30 and passing -2 stores 0.
        record.sharedHealth = Math.max(0.0F, Math.min(record.sharedMax, health));
        this.m_77762_();
    }

    void updateSharedMax(LinkRecord record, float max) {
        // The max only rises: with max 30, passing 24 changes nothing and marks nothing; passing
        // 40 sets 40 and keeps health at most 40.
        float newMax = Math.max(record.sharedMax, max);
        if (newMax != record.sharedMax) {
            record.sharedMax = newMax;
            record.sharedHealth = Math.min(record.sharedHealth, newMax);
            this.m_77762_();
        }
    }

    void markTerminal(LinkRecord record, LivingEntity deceased) {
        // Also zeroes the pool; the record stays stored until remove is called.
        MemberRef deceasedMember = record.memberFor(deceased);
        record.terminal = true;
        record.sharedHealth = 0.0F;
        // The surviving member becomes the target; 0 targets both.
        if (deceasedMember == record.first) {
            record.terminalTarget = 2;
        } else if (deceasedMember == record.second) {
            record.terminalTarget = 1;
        } else {
            record.terminalTarget = 0;
        }
        this.m_77762_();
    }

    void remove(LinkRecord record) {
        // Entity tags still naming this id are left in place; recordFor deletes them the next time
        // it meets them.
        links.remove(record.id);
        this.m_77762_();
    }

    void attach(LinkRecord record, LivingEntity entity) {
        // Does nothing for a non-member; a member matched by charm and owner may bring a new UUID,
        // which is stored, and the entity tag is written on every call.
        MemberRef member = record.memberFor(entity);
        if (member == null) {
            return;
        }

        if (!member.entityId.equals(entity.m_20148_())) {
            member.entityId = entity.m_20148_();
            this.m_77762_();
        }
        entity.getPersistentData().m_128362_(ENTITY_LINK_TAG, record.id);
    }

    /**
     * One link: fixed id and member references, with the pool and terminal state changed only
     * through the outer class.
     */
    static final class LinkRecord {
        private final UUID id;
        private final MemberRef first;
        private final MemberRef second;
        private float sharedMax;
        private float sharedHealth;
        private boolean terminal;
        /**
         * 0 targets both members, 1 the first, 2 the second.
         */
        private byte terminalTarget;

        private LinkRecord(UUID id, MemberRef first, MemberRef second, float sharedMax, float sharedHealth, boolean terminal, byte terminalTarget) {
            this.id = id;
            this.first = first;
            this.second = second;
            this.sharedMax = sharedMax;
            this.sharedHealth = sharedHealth;
            this.terminal = terminal;
            this.terminalTarget = terminalTarget;
        }

        MemberRef memberFor(LivingEntity entity) {
            // First is checked before second, so an entity matching both counts as first.
            if (first.matches(entity)) {
                return first;
            }
            if (second.matches(entity)) {
                return second;
            }
            return null;
        }

        UUID id() {
            return id;
        }

        float sharedMax() {
            return sharedMax;
        }

        float sharedHealth() {
            return sharedHealth;
        }

        boolean terminal() {
            return terminal;
        }

        boolean isTerminalTarget(LivingEntity entity) {
            // Non-members are never targets; any nonzero value other than 1 selects the second
            // member.
            MemberRef member = memberFor(entity);
            if (member == null) {
                return false;
            }

            if (terminalTarget == 0) {
                return true;
            }
            return terminalTarget == 1 ? member == first : member == second;
        }
    }

    /**
     * One side of a link: entityId follows a familiar that returns as a new entity, while charm
     * and owner stay fixed.
     */
    private static final class MemberRef {
        private UUID entityId;
        private final UUID charmId;
        private final UUID ownerId;

        private MemberRef(UUID entityId, UUID charmId, UUID ownerId) {
            this.entityId = entityId;
            this.charmId = charmId;
            this.ownerId = ownerId;
        }

        static MemberRef of(LivingEntity entity) {
            // Charm and owner stay null for entities FamiliarData reports no ids for.
            return new MemberRef(
                    entity.m_20148_(),
                    FamiliarData.getEntityCharmId(entity).orElse(null),
                    FamiliarData.getEntityOwnerId(entity).orElse(null)
            );
        }

        static MemberRef load(CompoundTag tag) {
            // A missing entity UUID becomes a fresh random one, so that member can then match only
            // through charm and owner.
            UUID entityId = tag.m_128403_("Entity") ? tag.m_128342_("Entity") : UUID.randomUUID();
            UUID charmId = tag.m_128403_("Charm") ? tag.m_128342_("Charm") : null;
            UUID ownerId = tag.m_128403_("Owner") ? tag.m_128342_("Owner") : null;
            return new MemberRef(entityId, charmId, ownerId);
        }

        CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.m_128362_("Entity", entityId);
            // A null charm or owner is left out, and load reads it back as null.
            if (charmId != null) {
                tag.m_128362_("Charm", charmId);
            }
            if (ownerId != null) {
                tag.m_128362_("Owner", ownerId);
            }
            return tag;
        }

        boolean matches(LivingEntity entity) {
            if (entityId.equals(entity.m_20148_())) {
                return true;
            }

            // The fallback needs both ids on the reference and a familiar entity whose charm and
            // owner ids equal them.
            if (charmId != null && ownerId != null && FamiliarData.isFamiliar(entity)) {
                return FamiliarData.getEntityCharmId(entity).filter(charmId::equals).isPresent()
                        && FamiliarData.getEntityOwnerId(entity).filter(ownerId::equals).isPresent();
            }

            return false;
        }
    }
}
