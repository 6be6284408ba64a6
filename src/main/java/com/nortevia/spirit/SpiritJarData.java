/*
 * Moves spirits between living entities, a tag record stored on filled spirit jar items, and
 * freshly spawned entities. capture turns an entity into a record, filledJar puts a record into a
 * new jar stack, storedSpirit reads it back, and release rebuilds and adds an entity from it.
 * Records are passed through normalizeStoredSpirit on the way into a jar, on the way out and
 * before any display, so identity, display name, source type and a clamped level are filled in
 * even when the record uses alternative key names. Identity prefers an explicit non-generic value,
 * then one resolved from the source type, then GENERIC.
 */
package com.nortevia.spirit;

import com.nortevia.entity.SpiritInteractionHelper;
import com.nortevia.entity.WanderingSpiritEntity;
import com.nortevia.registry.ModItems;

import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.phys.Vec3;

public final class SpiritJarData {
    /**
     * STORED_SPIRIT_TAG is the key on the jar stack's own tag that holds the whole record; the
     * other keys live inside that record.
     */
    public static final String STORED_SPIRIT_TAG = "iModeStoredSpirit";
    public static final String STORED_IDENTITY_TAG = "SpiritIdentity";
    public static final String STORED_IDENTITY_DISPLAY_TAG = "SpiritIdentityDisplay";
    public static final String STORED_SOURCE_TYPE_TAG = "SourceEntityType";
    public static final String STORED_LEVEL_TAG = "SpiritLevel";

    private SpiritJarData() {
    }

    /**
     * Null or empty data yields a plain filled jar with no record, for which hasStoredSpirit
     * returns false and storedSpirit returns an empty tag.
     */
    public static ItemStack filledJar(CompoundTag spiritData) {
        ItemStack stack = new ItemStack((ItemLike) ModItems.FILLED_SPIRIT_JAR.get());
        if (spiritData != null && !spiritData.m_128456_()) {
            stack.m_41784_().m_128365_(STORED_SPIRIT_TAG, normalizeStoredSpirit(spiritData));
        }
        return stack;
    }

    /**
     * True only when the stack has a tag and the record key holds the type checked here; a key
     * stored with another type counts as absent.
     */
    public static boolean hasStoredSpirit(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return tag != null && tag.m_128425_(STORED_SPIRIT_TAG, 10);
    }

    /**
     * Never returns null, so callers can pass the result straight to release, which treats an
     * empty tag as nothing to spawn.
     */
    public static CompoundTag storedSpirit(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return tag != null && tag.m_128425_(STORED_SPIRIT_TAG, 10)
                ? normalizeStoredSpirit(tag.m_128469_(STORED_SPIRIT_TAG))
                : new CompoundTag();
    }

    public static CompoundTag capture(LivingEntity spirit) {
        CompoundTag data = new CompoundTag();
        // The keys below are set after this call, so they win over any value the entity left under
        // the same name.
        spirit.m_20240_(data);
        ResourceLocation id = BuiltInRegistries.f_256780_.m_7981_(spirit.m_6095_());
        // An unregistered type stores an empty id, and release then refuses the record because it
        // rejects a blank id.
        data.m_128359_("id", id == null ? "" : id.toString());
        // Per-instance keys are dropped from the record; release sets its own position and clears
        // UUID again before loading.
        data.m_128473_("UUID");
        data.m_128473_("Pos");
        data.m_128473_("Motion");
        data.m_128473_("Rotation");
        data.m_128405_(STORED_LEVEL_TAG, SpiritLevelData.level(spirit));
        // Wandering spirits supply their own identity and source type, while other entities use
        // their registry id as source type and read identity from their persistent data.
        if (spirit instanceof WanderingSpiritEntity wandering) {
            String sourceType = wandering.getSourceEntityTypeId();
            SpiritIdentity identity = resolveStoredIdentity(wandering.getSpiritIdentity(), sourceType);
            data.m_128359_(STORED_IDENTITY_TAG, identity.id());
            data.m_128359_(STORED_IDENTITY_DISPLAY_TAG, identity.displayName());
            data.m_128359_(STORED_SOURCE_TYPE_TAG, sourceType);
        } else {
            String sourceType = id == null ? "" : id.toString();
            SpiritIdentity identity = resolveStoredIdentity(
                    SpiritIdentity.byId(spirit.getPersistentData().m_128461_("iModeSpiritIdentity")),
                    sourceType);
            data.m_128359_(STORED_IDENTITY_TAG, identity.id());
            data.m_128359_(STORED_IDENTITY_DISPLAY_TAG, identity.displayName());
            data.m_128359_(STORED_SOURCE_TYPE_TAG, sourceType);
        }
        return normalizeStoredSpirit(data);
    }

    /**
     * Returns empty when the record is empty, has a blank or unknown type id, the type creates no
     * entity, or the level does not accept the entity.
     */
    public static Optional<Entity> release(ServerLevel level, CompoundTag stored, Vec3 position) {
        stored = normalizeStoredSpirit(stored);
        if (stored == null || stored.m_128456_()) {
            return Optional.empty();
        }

        String typeId = stored.m_128461_("id");
        if (typeId.isBlank()) {
            return Optional.empty();
        }

        Optional<EntityType<?>> type = EntityType.m_20632_(typeId);
        if (type.isEmpty()) {
            return Optional.empty();
        }

        Entity entity = type.get().m_20615_(level);
        if (entity == null) {
            return Optional.empty();
        }

        // UUID is removed from the data the entity loads, so a record that still carries one does
        // not fix the new entity's UUID.
        CompoundTag loadData = stored.m_6426_();
        loadData.m_128473_("UUID");
        entity.m_20258_(loadData);
        // Position is applied after loading, so any stored position never decides where the spirit
        // appears; yaw is a random value scaled by 360 and pitch is 0.
        entity.m_7678_(position.f_82479_, position.f_82480_, position.f_82481_,
                level.f_46441_.m_188501_() * 360.0F, 0.0F);
        if (entity instanceof LivingEntity living) {
            // Level comes from the record's STORED_LEVEL_TAG and is written to the entity's
            // persistent data, which SpiritLevelData reads.
            SpiritLevelData.setLevel(living, stored.m_128451_(STORED_LEVEL_TAG));
            if (living instanceof WanderingSpiritEntity wandering) {
                String identityId = stored.m_128461_(STORED_IDENTITY_TAG);
                wandering.setSpiritIdentity(SpiritIdentity.byId(identityId));
                if (stored.m_128441_(STORED_SOURCE_TYPE_TAG)) {
                    wandering.getPersistentData().m_128359_("iModeWanderingSpiritSourceEntityType", stored.m_128461_(STORED_SOURCE_TYPE_TAG));
                }
            }
            if (living instanceof Mob mob) {
                mob.m_21530_();
            }
            if (SpiritInteractionHelper.isSpiritOrGhost(living)) {
                // The reveal lasts until 160 ticks after the current game time.
                SpiritInteractionHelper.revealSpirit(living, level.m_46467_() + 160L);
            }
        }
        return level.m_7967_(entity) ? Optional.of(entity) : Optional.empty();
    }

    /**
     * Works on a copy when one is given and on a new tag for null. As an example, a record holding
     * only id "minecraft:zombie" gets that id as source type, an identity resolved from it or
     * GENERIC, and a level clamped into 1..10, so 15 becomes 10.
     */
    public static CompoundTag normalizeStoredSpirit(CompoundTag stored) {
        CompoundTag normalized = stored == null ? new CompoundTag() : stored.m_6426_();
        // An empty input stays empty and gains no default keys, so callers can still tell that no
        // spirit is stored.
        if (normalized.m_128456_()) {
            return normalized;
        }

        // Source type is the first non-blank of the current key, two wandering-spirit keys and
        // finally the entity type id.
        String sourceType = firstPresent(
                normalized.m_128461_(STORED_SOURCE_TYPE_TAG),
                normalized.m_128461_("iModeWanderingSpiritSourceEntityType"),
                normalized.m_128461_("iModeWanderingSpiritBodyType"),
                normalized.m_128461_("id"));
        SpiritIdentity identity = resolveStoredIdentity(
                SpiritIdentity.byId(firstPresent(
                        normalized.m_128461_(STORED_IDENTITY_TAG),
                        normalized.m_128461_("iModeWanderingSpiritIdentity"),
                        normalized.m_128461_("iModeSpiritIdentity"))),
                sourceType);

        normalized.m_128359_(STORED_IDENTITY_TAG, identity.id());
        normalized.m_128359_(STORED_IDENTITY_DISPLAY_TAG, identity.displayName());
        normalized.m_128359_(STORED_SOURCE_TYPE_TAG, sourceType);
        normalized.m_128405_(STORED_LEVEL_TAG, SpiritLevelData.clamp(normalized.m_128451_(STORED_LEVEL_TAG)));
        return normalized;
    }

    /**
     * Falls back to GENERIC's display name when the normalized record still has a blank display
     * name.
     */
    public static String storedIdentityDisplay(CompoundTag stored) {
        CompoundTag normalized = normalizeStoredSpirit(stored);
        String display = normalized.m_128461_(STORED_IDENTITY_DISPLAY_TAG);
        return display.isBlank() ? SpiritIdentity.GENERIC.displayName() : display;
    }

    /**
     * A non-null, non-generic identity is kept as is; otherwise the registry maps the source type,
     * and a null result becomes GENERIC.
     */
    private static SpiritIdentity resolveStoredIdentity(SpiritIdentity identity, String sourceType) {
        if (identity != null && identity != SpiritIdentity.GENERIC) {
            return identity;
        }
        SpiritIdentity bySource = SpiritIdentityRegistry.resolveSourceTypeId(sourceType);
        return bySource == null ? SpiritIdentity.GENERIC : bySource;
    }

    /**
     * Returns the first argument that is neither null nor blank, for example ("", "  ", "a") gives
     * "a", and "" when none qualifies.
     */
    private static String firstPresent(String... values) {
        for (String value : values) {
            if (value != null && !value.isBlank()) {
                return value;
            }
        }
        return "";
    }
}
