/*
 * Stores spirit possession on living entities in their persistent data and turns it into attribute
 * boosts and behaviour. Four kinds each keep a count capped at 3, and the total is also capped at
 * 3. Evil spirits, witchy ghosts and wisps also keep parallel level and age lists, while wandering
 * spirits are kept as host records in SpiritPossessionData. addPossession and copyPossession write
 * this state, every count change ends in writeAllCounts, and applyPossessionBoosts turns summed
 * levels into modifiers. Server-side tick and death handlers age the spirits, drive possessed
 * mobs, let candles draw spirits out and release them all when the host dies.
 */
package com.nortevia.entity;

import com.nortevia.config.IModeFeatures;
import com.nortevia.familiar.FamiliarData;
import com.nortevia.necromancy.NecromancyServantData;
import com.nortevia.network.packet.SpiritPossessionParticlesS2CPacket;
import com.nortevia.registry.ModEntities;
import com.nortevia.spirit.SpiritIdentity;
import com.nortevia.spirit.SpiritLevelData;
import com.nortevia.spirit.SpiritPossessionData;
import com.nortevia.spirit.SpiritPossessionEffects;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "imode", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class EvilSpiritPossessionHooks {
    /**
     * Fixed modifier ids let setModifier and removeModifier find and replace the same modifier on
     * every call and after reload, so boosts never stack.
     */
    private static final UUID POSSESSED_DAMAGE_UUID = UUID.fromString("0d64e998-8d5f-4fb7-a4dd-4b1b58f92e32");
    private static final UUID POSSESSED_SPEED_UUID = UUID.fromString("a16675cf-1d98-4902-8944-4208b01626db");
    private static final UUID WISP_DAMAGE_UUID = UUID.fromString("2416bc50-4e8d-4de0-82ff-966f73e75bd6");
    private static final UUID WISP_KNOCKBACK_UUID = UUID.fromString("de43a2d6-aa20-448b-a99c-0af153db5c36");
    private static final UUID WITCHY_ARMOR_UUID = UUID.fromString("3dd49611-413b-431c-b0b7-c2cf878d0b74");
    private static final UUID WITCHY_TOUGHNESS_UUID = UUID.fromString("d05ef875-3a0f-47e0-ad53-c9e4d5e0d18c");
    /**
     * Bonus per summed spirit level. Damage, speed and wisp damage use MULTIPLY_TOTAL and are
     * fractions (0.025 is +2.5% per level). Knockback, armor and toughness are flat ADDITION
     * amounts.
     */
    private static final double EVIL_DAMAGE_PER_LEVEL = 0.025D;
    private static final double EVIL_SPEED_PER_LEVEL = 0.005D;
    private static final double EVIL_SPEED_CAP = 0.15D;
    private static final double WISP_DAMAGE_PER_LEVEL = 0.01D;
    private static final double WISP_KNOCKBACK_PER_LEVEL = 0.005D;
    private static final double WITCHY_ARMOR_PER_LEVEL = 0.20D;
    private static final double WITCHY_TOUGHNESS_PER_LEVEL = 0.10D;
    /**
     * Added to the base reach computed in possessedAttackRange.
     */
    private static final double POSSESSED_ATTACK_RANGE_BONUS = 1.0D;
    /**
     * Per-kind count keys in persistent data. A missing key reads as 0 for every kind except evil
     * spirits, which fall back to the untyped keys.
     */
    private static final String EVIL_SPIRIT_COUNT_TAG = "iModeEvilSpiritPossessionCount";
    private static final String WITCHY_GHOST_COUNT_TAG = "iModeWitchyGhostPossessionCount";
    private static final String WISP_COUNT_TAG = "iModeWispPossessionCount";
    private static final String WANDERING_SPIRIT_COUNT_TAG = "iModeWanderingSpiritPossessionCount";
    /**
     * Parallel int lists, one entry per possessing spirit of that kind. Index i of the level list
     * belongs with index i of the age list, so inserts and removals must touch both.
     */
    private static final String EVIL_SPIRIT_LEVELS_TAG = "iModeEvilSpiritPossessionLevels";
    private static final String WITCHY_GHOST_LEVELS_TAG = "iModeWitchyGhostPossessionLevels";
    private static final String WISP_LEVELS_TAG = "iModeWispPossessionLevels";
    private static final String EVIL_SPIRIT_AGES_TAG = "iModeEvilSpiritPossessionAges";
    private static final String WITCHY_GHOST_AGES_TAG = "iModeWitchyGhostPossessionAges";
    private static final String WISP_AGES_TAG = "iModeWispPossessionAges";
    /**
     * Set by the death handler. Only clearPossessionSilently removes it; writeAllCounts keeps it.
     */
    private static final String POSSESSION_DEATH_HANDLED_TAG = "iModePossessionDeathHandled";

    private EvilSpiritPossessionHooks() {
    }

    /**
     * Public per-level previews. Each clamps one level through SpiritLevelData and scales it, e.g.
     * wispDamageBonusAtLevel(4) = 4 * 0.01 = 0.04.
     */
    public static double evilDamageBonusAtLevel(int level) {
        return SpiritLevelData.clamp(level) * EVIL_DAMAGE_PER_LEVEL;
    }

    /**
     * Same scaling, but the result never exceeds 0.15. For example level 10 gives 0.05, and the
     * cap only applies once the clamped level times 0.005 passes 0.15.
     */
    public static double evilSpeedBonusAtLevel(int level) {
        return Math.min(EVIL_SPEED_CAP, SpiritLevelData.clamp(level) * EVIL_SPEED_PER_LEVEL);
    }

    public static double wispDamageBonusAtLevel(int level) {
        return SpiritLevelData.clamp(level) * WISP_DAMAGE_PER_LEVEL;
    }

    public static double wispKnockbackResistanceBonusAtLevel(int level) {
        return SpiritLevelData.clamp(level) * WISP_KNOCKBACK_PER_LEVEL;
    }

    public static double witchyArmorBonusAtLevel(int level) {
        return SpiritLevelData.clamp(level) * WITCHY_ARMOR_PER_LEVEL;
    }

    public static double witchyToughnessBonusAtLevel(int level) {
        return SpiritLevelData.clamp(level) * WITCHY_TOUGHNESS_PER_LEVEL;
    }

    /**
     * Returns a factor for spell damage using the same summed levels and candle penalty as the
     * attribute boosts. The evil and wisp parts multiply rather than add. Example: evil levels 4
     * with no penalty gives 0.10 and wisp levels 2 gives 0.02, so (1.10)(1.02) = 1.122. A null
     * host gives 1.0.
     */
    public static double spellDamageMultiplier(LivingEntity host) {
        if (host == null) return 1.0D;
        double candlePenalty = SpiritInteractionHelper.evilBuffCandlePenalty(host);
        int evilLevels = totalKindLevels(host, SpiritPossessionKind.EVIL_SPIRIT);
        int wispLevels = totalKindLevels(host, SpiritPossessionKind.WISP);
        double evilDamage = Math.max(0.0D, (evilLevels * EVIL_DAMAGE_PER_LEVEL) - candlePenalty);
        double wispDamage = Math.max(0.0D, wispLevels * WISP_DAMAGE_PER_LEVEL);
        return (1.0D + evilDamage) * (1.0D + wispDamage);
    }

    /**
     * Despite the general name, this counts evil spirits only.
     */
    public static int possessionCount(LivingEntity host) {
        return evilSpiritPossessionCount(host);
    }

    /**
     * Checks three cases in order. A typed evil count wins. If any other typed count exists, the
     * host has been written by writeAllCounts, so a missing evil key means 0. Only hosts with no
     * typed keys at all use the untyped legacy keys.
     */
    public static int evilSpiritPossessionCount(LivingEntity host) {
        CompoundTag data = host.getPersistentData();
        if (data.m_128441_(EVIL_SPIRIT_COUNT_TAG)) {
            return clampPossessionCount(data.m_128451_(EVIL_SPIRIT_COUNT_TAG));
        }
        if (hasTypedPossessionData(data)) {
            return 0;
        }
        return legacyEvilSpiritPossessionCount(data);
    }

    public static int witchyGhostPossessionCount(LivingEntity host) {
        return kindCount(host, SpiritPossessionKind.WITCHY_GHOST);
    }

    public static int wispPossessionCount(LivingEntity host) {
        return kindCount(host, SpiritPossessionKind.WISP);
    }

    public static int wanderingSpiritPossessionCount(LivingEntity host) {
        return kindCount(host, SpiritPossessionKind.WANDERING_SPIRIT);
    }

    /**
     * Sums the four kinds and caps the result at 3. addPossession compares against this cap before
     * adding.
     */
    public static int totalPossessionCount(LivingEntity host) {
        return Math.min(3,
                evilSpiritPossessionCount(host)
                        + witchyGhostPossessionCount(host)
                        + wispPossessionCount(host)
                        + wanderingSpiritPossessionCount(host));
    }

    public static boolean hasPossession(LivingEntity host) {
        return totalPossessionCount(host) > 0;
    }

    /**
     * Only evil spirits count as hostile. This is what sends a mob into driveHostilePossessedHost.
     */
    public static boolean hasHostilePossession(LivingEntity host) {
        return evilSpiritPossessionCount(host) > 0;
    }

    public static boolean hasWitchyGhostPossession(LivingEntity host) {
        return witchyGhostPossessionCount(host) > 0;
    }

    public static boolean hasWispPossession(LivingEntity host) {
        return wispPossessionCount(host) > 0;
    }

    public static boolean hasWanderingSpiritPossession(LivingEntity host) {
        return wanderingSpiritPossessionCount(host) > 0;
    }

    /**
     * Builds a display string for plain counts, e.g. "Evil Spirit x2, Wisp". Wandering spirits are
     * listed by their own names, and because a Set is used, identical wandering names appear only
     * once.
     */
    public static String possessionDisplayName(LivingEntity host) {
        Set<String> spirits = new LinkedHashSet<>();
        appendPossessionName(spirits, evilSpiritPossessionCount(host), "Evil Spirit");
        appendPossessionName(spirits, witchyGhostPossessionCount(host), "Witchy Ghost");
        appendPossessionName(spirits, wispPossessionCount(host), "Wisp");
        appendWanderingPossessionNames(spirits, host);
        return String.join(", ", spirits);
    }

    /**
     * Lists each spirit with its level. Identical labels are counted in a LinkedHashMap, so the
     * output keeps first-seen order, e.g. "Evil Spirit Lv. 1 x2, Wisp Lv. 3". A blank wandering
     * name is replaced by the generic identity at level 1.
     */
    public static String possessionDisplayNameWithLevels(LivingEntity host) {
        Map<String, Integer> spirits = new LinkedHashMap<>();
        appendPossessionNamesWithLevels(spirits, host, SpiritPossessionKind.EVIL_SPIRIT, "Evil Spirit");
        appendPossessionNamesWithLevels(spirits, host, SpiritPossessionKind.WITCHY_GHOST, "Witchy Ghost");
        appendPossessionNamesWithLevels(spirits, host, SpiritPossessionKind.WISP, "Wisp");
        int count = wanderingSpiritPossessionCount(host);
        if (count > 0) {
            for (String name : SpiritPossessionData.hostDisplayNamesWithLevels(host, count)) {
                addCompactName(spirits, name == null || name.isBlank()
                        ? SpiritIdentity.GENERIC.displayName() + " Lv. 1"
                        : name);
            }
        }
        return String.join(", ", compactNames(spirits));
    }

    private static void appendPossessionNamesWithLevels(Map<String, Integer> spirits, LivingEntity host,
                                                        SpiritPossessionKind kind, String name) {
        int count = kindCount(host, kind);
        // Wandering spirits have no level list, so they are skipped here and handled from their
        // records by the caller.
        if (count <= 0 || kind == SpiritPossessionKind.WANDERING_SPIRIT) return;
        for (int level : kindLevels(host, kind, count)) addCompactName(spirits, name + " Lv. " + level);
    }

    private static void appendPossessionName(Set<String> spirits, int count, String name) {
        if (count <= 0) return;
        spirits.add(count == 1 ? name : name + " x" + count);
    }

    private static void appendWanderingPossessionNames(Set<String> spirits, LivingEntity host) {
        int count = wanderingSpiritPossessionCount(host);
        if (count <= 0) return;
        for (String name : SpiritPossessionData.hostDisplayNames(host, count)) {
            spirits.add(name == null || name.isBlank() ? SpiritIdentity.GENERIC.displayName() : name);
        }
    }

    /**
     * True once the death handler has run, or while any possession is still present.
     */
    public static boolean isPossessionDeathHandled(LivingEntity host) {
        return host.getPersistentData().m_128471_(POSSESSION_DEATH_HANDLED_TAG) || hasPossession(host);
    }

    /**
     * Overloads fill in defaults. With no kind the spirit is an evil spirit. With no level it is
     * level 1, except a wandering spirit, which takes its level from the given record.
     */
    public static int addPossession(LivingEntity host) {
        return addPossession(host, SpiritPossessionKind.EVIL_SPIRIT);
    }

    public static int addPossession(LivingEntity host, SpiritPossessionKind kind) {
        return addPossession(host, kind, null);
    }

    public static int addPossession(LivingEntity host, SpiritPossessionKind kind, CompoundTag wanderingSpiritRecord) {
        int level = kind == SpiritPossessionKind.WANDERING_SPIRIT && wanderingSpiritRecord != null
                ? SpiritPossessionData.recordLevel(wanderingSpiritRecord)
                : 1;
        return addPossession(host, kind, wanderingSpiritRecord, level);
    }

    public static int addPossession(LivingEntity host, SpiritPossessionKind kind, int level) {
        return addPossession(host, kind, null, level);
    }

    /**
     * All additions go through here. Possession is cleared when the feature is off or the host is
     * a familiar or necromantic body. Once the capped total is 3, the call changes nothing and
     * returns 3. Otherwise it returns the total after adding.
     */
    private static int addPossession(LivingEntity host, SpiritPossessionKind kind, CompoundTag wanderingSpiritRecord, int level) {
        if (!IModeFeatures.possessionEnabled()) {
            clearPossessionSilently(host);
            return 0;
        }
        // Familiars and necromantic bodies can never stay possessed
        if (FamiliarData.isFamiliar(host) || NecromancyServantData.isNecromanticBody(host)) {
            clearPossessionSilently(host);
            return 0;
        }
        int total = totalPossessionCount(host);
        if (total >= 3) return total;
        if (kind == SpiritPossessionKind.WANDERING_SPIRIT) {
            SpiritPossessionData.addHostRecord(host, wanderingSpiritRecord == null || wanderingSpiritRecord.m_128456_()
                    ? SpiritPossessionData.fallbackRecord()
                    : wanderingSpiritRecord);
        } else {
            // The level and age are appended before the count is raised. writeAllCounts trims and
            // pads the lists to the new count, so appending after the count was raised would push
            // the real entry past the kept range.
            addKindLevel(host, kind, level);
            // A new spirit starts at the minimum age for its level, so tickKindLevels does not
            // immediately recompute a lower level.
            addKindAge(host, kind, SpiritLevelData.ageFloorForLevel(level));
        }
        // The new count is written before the boosts so that applyPossessionBoosts sums the newly
        // added level.
        writeKindCount(host, kind, kindCount(host, kind) + 1);
        applyPossessionBoosts(host);
        SpiritPossessionEffects.refreshHostModifiers(host);
        return totalPossessionCount(host);
    }

    /**
     * Mirrors all possession state from one entity onto another. The target is cleared instead if
     * it is a necromantic body, and nothing happens if the source has no possession.
     */
    public static void copyPossession(LivingEntity from, LivingEntity to) {
        if (NecromancyServantData.isNecromanticBody(to)) {
            clearPossessionSilently(to);
            return;
        }
        int evil = evilSpiritPossessionCount(from);
        int witchy = witchyGhostPossessionCount(from);
        int wisp = wispPossessionCount(from);
        int wandering = wanderingSpiritPossessionCount(from);
        if (evil + witchy + wisp + wandering <= 0) return;
        // Counts are written first; the level and age lists copied afterwards then overwrite
        // whatever writeAllCounts trimmed on the target.
        writeAllCounts(to, evil, witchy, wisp, wandering);
        CompoundTag fromData = from.getPersistentData();
        if (fromData.m_128441_("iModePossessedOriginalName")) {
            to.getPersistentData().m_128359_("iModePossessedOriginalName", fromData.m_128461_("iModePossessedOriginalName"));
        }
        copyOptionalTag(fromData, to.getPersistentData(), "iModeWitchyPossessionRitualOrbit");
        copyOptionalTag(fromData, to.getPersistentData(), "iModeWitchyPossessionRitualX");
        copyOptionalTag(fromData, to.getPersistentData(), "iModeWitchyPossessionRitualY");
        copyOptionalTag(fromData, to.getPersistentData(), "iModeWitchyPossessionRitualZ");
        copyLevelList(fromData, to.getPersistentData(), EVIL_SPIRIT_LEVELS_TAG);
        copyLevelList(fromData, to.getPersistentData(), WITCHY_GHOST_LEVELS_TAG);
        copyLevelList(fromData, to.getPersistentData(), WISP_LEVELS_TAG);
        copyLevelList(fromData, to.getPersistentData(), EVIL_SPIRIT_AGES_TAG);
        copyLevelList(fromData, to.getPersistentData(), WITCHY_GHOST_AGES_TAG);
        copyLevelList(fromData, to.getPersistentData(), WISP_AGES_TAG);
        SpiritPossessionData.copyHostRecords(from, to);
        applyPossessionBoosts(to);
        SpiritPossessionEffects.refreshHostModifiers(to);
    }

    private static void copyOptionalTag(CompoundTag from, CompoundTag to, String key) {
        if (!from.m_128441_(key)) return;
        // Tag type 1 is a byte, used for booleans
        if (from.m_128425_(key, 1)) {
            // Other values are copied as ints, which covers the orbit flag stored as a byte and
            // the ritual coordinates stored as ints.
            to.m_128379_(key, from.m_128471_(key));
        } else {
            to.m_128405_(key, from.m_128451_(key));
        }
    }

    private static void copyLevelList(CompoundTag from, CompoundTag to, String key) {
        // Copies an int list (list tag type 9 holding type 3 elements) using a separate copy of
        // the source list. If the source has no list, the key is removed from the target so stale
        // levels or ages do not survive.
        if (from.m_128425_(key, 9)) to.m_128365_(key, from.m_128437_(key, 3).m_6426_());
        else to.m_128473_(key);
    }

    /**
     * Evil spirits go through the legacy-aware reader; the other kinds read their typed key, where
     * a missing key gives 0. Every result is clamped to 0..3.
     */
    private static int kindCount(LivingEntity host, SpiritPossessionKind kind) {
        if (kind == SpiritPossessionKind.EVIL_SPIRIT) return evilSpiritPossessionCount(host);
        CompoundTag data = host.getPersistentData();
        String tag = kindTag(kind);
        return clampPossessionCount(data.m_128451_(tag));
    }

    // Older saves only stored an untyped possession count, which is treated as evil spirits
    private static int legacyEvilSpiritPossessionCount(CompoundTag data) {
        // The untyped count is used when positive. Otherwise either old boolean flag alone means
        // one spirit.
        int count = data.m_128451_("iModePossessedSpiritCount");
        if (count <= 0 && (data.m_128471_("iModePossessedBySpirit") || data.m_128471_("iModeSpiritPossessed"))) {
            count = 1;
        }
        return clampPossessionCount(count);
    }

    private static boolean hasTypedPossessionData(CompoundTag data) {
        return data.m_128441_(EVIL_SPIRIT_COUNT_TAG)
                || data.m_128441_(WITCHY_GHOST_COUNT_TAG)
                || data.m_128441_(WISP_COUNT_TAG)
                || data.m_128441_(WANDERING_SPIRIT_COUNT_TAG);
    }

    private static int clampPossessionCount(int count) {
        return Math.max(0, Math.min(3, count));
    }

    /**
     * Rewrites all four counts with one kind changed. Going through writeAllCounts keeps the
     * legacy keys, list trimming and zero-state cleanup consistent.
     */
    private static void writeKindCount(LivingEntity host, SpiritPossessionKind kind, int count) {
        int evil = evilSpiritPossessionCount(host);
        int witchy = witchyGhostPossessionCount(host);
        int wisp = wispPossessionCount(host);
        int wandering = wanderingSpiritPossessionCount(host);
        switch (kind) {
            case EVIL_SPIRIT -> evil = count;
            case WITCHY_GHOST -> witchy = count;
            case WISP -> wisp = count;
            case WANDERING_SPIRIT -> wandering = count;
        }
        writeAllCounts(host, evil, witchy, wisp, wandering);
    }

    /**
     * Clears all possession without spawning anything. It also drops the death-handled flag and
     * the stored original name, which writeAllCounts leaves alone.
     */
    public static void clearPossessionSilently(LivingEntity host) {
        if (host == null) return;
        writeAllCounts(host, 0, 0, 0, 0);
        host.getPersistentData().m_128473_(POSSESSION_DEATH_HANDLED_TAG);
        host.getPersistentData().m_128473_("iModePossessedOriginalName");
    }

    /**
     * Owns the stored counts. Each kind is clamped to 0..3 and the total to 3. At zero it removes
     * every key, list, ritual field, modifier and host record. Otherwise it also writes the legacy
     * boolean and untyped keys, so older readers still see the possession, and trims the lists and
     * records to the new counts.
     */
    private static void writeAllCounts(LivingEntity host, int evil, int witchy, int wisp, int wandering) {
        CompoundTag data = host.getPersistentData();
        int safeEvil = Math.max(0, Math.min(3, evil));
        int safeWitchy = Math.max(0, Math.min(3, witchy));
        int safeWisp = Math.max(0, Math.min(3, wisp));
        int safeWandering = Math.max(0, Math.min(3, wandering));
        int total = Math.min(3, safeEvil + safeWitchy + safeWisp + safeWandering);
        if (total <= 0) {
            data.m_128473_("iModePossessedBySpirit");
            data.m_128473_("iModeSpiritPossessed");
            data.m_128473_("iModePossessedSpiritCount");
            data.m_128473_(EVIL_SPIRIT_COUNT_TAG);
            data.m_128473_(WITCHY_GHOST_COUNT_TAG);
            data.m_128473_(WISP_COUNT_TAG);
            data.m_128473_(WANDERING_SPIRIT_COUNT_TAG);
            data.m_128473_(EVIL_SPIRIT_LEVELS_TAG);
            data.m_128473_(WITCHY_GHOST_LEVELS_TAG);
            data.m_128473_(WISP_LEVELS_TAG);
            data.m_128473_(EVIL_SPIRIT_AGES_TAG);
            data.m_128473_(WITCHY_GHOST_AGES_TAG);
            data.m_128473_(WISP_AGES_TAG);
            data.m_128473_("iModeWitchyPossessionRitualOrbit");
            data.m_128473_("iModeWitchyPossessionRitualX");
            data.m_128473_("iModeWitchyPossessionRitualY");
            data.m_128473_("iModeWitchyPossessionRitualZ");
            // Boost modifiers are removed here directly, because applyPossessionBoosts is not
            // called for a host that holds no possession.
            removeModifier(host, Attributes.f_22281_, POSSESSED_DAMAGE_UUID);
            removeModifier(host, Attributes.f_22279_, POSSESSED_SPEED_UUID);
            removeModifier(host, Attributes.f_22281_, WISP_DAMAGE_UUID);
            removeModifier(host, Attributes.f_22278_, WISP_KNOCKBACK_UUID);
            removeModifier(host, Attributes.f_22284_, WITCHY_ARMOR_UUID);
            removeModifier(host, Attributes.f_22285_, WITCHY_TOUGHNESS_UUID);
            SpiritPossessionData.clearHostRecords(host);
            SpiritPossessionEffects.removeHostModifiers(host);
            return;
        }
        data.m_128379_("iModePossessedBySpirit", true);
        data.m_128379_("iModeSpiritPossessed", true);
        data.m_128405_("iModePossessedSpiritCount", total);
        data.m_128405_(EVIL_SPIRIT_COUNT_TAG, safeEvil);
        data.m_128405_(WITCHY_GHOST_COUNT_TAG, safeWitchy);
        data.m_128405_(WISP_COUNT_TAG, safeWisp);
        data.m_128405_(WANDERING_SPIRIT_COUNT_TAG, safeWandering);
        trimKindLevels(host, SpiritPossessionKind.EVIL_SPIRIT, safeEvil);
        trimKindLevels(host, SpiritPossessionKind.WITCHY_GHOST, safeWitchy);
        trimKindLevels(host, SpiritPossessionKind.WISP, safeWisp);
        trimKindAges(host, SpiritPossessionKind.EVIL_SPIRIT, safeEvil);
        trimKindAges(host, SpiritPossessionKind.WITCHY_GHOST, safeWitchy);
        trimKindAges(host, SpiritPossessionKind.WISP, safeWisp);
        SpiritPossessionData.trimHostRecords(host, safeWandering);
        // The wandering effects are removed as soon as no wandering spirit remains, even while
        // other kinds stay.
        if (safeWandering <= 0) SpiritPossessionEffects.removeHostModifiers(host);
    }

    private static String kindTag(SpiritPossessionKind kind) {
        return switch (kind) {
            case EVIL_SPIRIT -> EVIL_SPIRIT_COUNT_TAG;
            case WITCHY_GHOST -> WITCHY_GHOST_COUNT_TAG;
            case WISP -> WISP_COUNT_TAG;
            case WANDERING_SPIRIT -> WANDERING_SPIRIT_COUNT_TAG;
        };
    }

    /**
     * Recomputes every boost from the summed levels and replaces the old modifiers. The candle
     * penalty is subtracted from both evil bonuses before clamping at 0, and speed is also capped
     * at 0.15. Example: evil levels 3 with penalty 0.05 gives damage max(0, 0.075 - 0.05) = 0.025
     * and speed max(0, 0.015 - 0.05) = 0.
     */
    public static void applyPossessionBoosts(LivingEntity host) {
        double candlePenalty = SpiritInteractionHelper.evilBuffCandlePenalty(host);
        int evilLevels = totalKindLevels(host, SpiritPossessionKind.EVIL_SPIRIT);
        double evilDamage = Math.max(0.0D, (evilLevels * EVIL_DAMAGE_PER_LEVEL) - candlePenalty);
        double evilSpeed = Math.min(EVIL_SPEED_CAP, Math.max(0.0D, (evilLevels * EVIL_SPEED_PER_LEVEL) - candlePenalty));
        setModifier(host, Attributes.f_22281_, POSSESSED_DAMAGE_UUID,
                "Evil spirit possessed damage", evilDamage, AttributeModifier.Operation.MULTIPLY_TOTAL);
        setModifier(host, Attributes.f_22279_, POSSESSED_SPEED_UUID,
                "Evil spirit possessed speed", evilSpeed, AttributeModifier.Operation.MULTIPLY_TOTAL);
        int wispLevels = totalKindLevels(host, SpiritPossessionKind.WISP);
        setModifier(host, Attributes.f_22281_, WISP_DAMAGE_UUID,
                "Wisp agitation damage", wispLevels * WISP_DAMAGE_PER_LEVEL, AttributeModifier.Operation.MULTIPLY_TOTAL);
        setModifier(host, Attributes.f_22278_, WISP_KNOCKBACK_UUID,
                "Wisp ethereal resistance", wispLevels * WISP_KNOCKBACK_PER_LEVEL, AttributeModifier.Operation.ADDITION);
        int witchyLevels = totalKindLevels(host, SpiritPossessionKind.WITCHY_GHOST);
        setModifier(host, Attributes.f_22284_, WITCHY_ARMOR_UUID,
                "Witchy ghost armor", witchyLevels * WITCHY_ARMOR_PER_LEVEL, AttributeModifier.Operation.ADDITION);
        setModifier(host, Attributes.f_22285_, WITCHY_TOUGHNESS_UUID,
                "Witchy ghost toughness", witchyLevels * WITCHY_TOUGHNESS_PER_LEVEL, AttributeModifier.Operation.ADDITION);
    }

    /**
     * Sums the clamped level of each spirit of the kind. Missing entries count as level 1 because
     * kindLevels pads them.
     */
    private static int totalKindLevels(LivingEntity host, SpiritPossessionKind kind) {
        int total = 0;
        for (int level : kindLevels(host, kind, kindCount(host, kind))) {
            total += SpiritLevelData.clamp(level);
        }
        return total;
    }

    /**
     * Removes any modifier with this id first, then adds the new one only when the amount is not
     * effectively zero. Repeated calls therefore replace rather than stack, and a zero bonus
     * leaves no modifier. Entities without the attribute are skipped.
     */
    private static void setModifier(LivingEntity host, Attribute attribute,
                                     UUID uuid, String name, double amount, AttributeModifier.Operation operation) {
        AttributeInstance instance = host.m_21051_(attribute);
        if (instance == null) return;
        instance.m_22120_(uuid);
        if (Math.abs(amount) > 1.0E-9D) {
            instance.m_22118_(new AttributeModifier(uuid, name, amount, operation));
        }
    }

    private static void removeModifier(LivingEntity host, Attribute attribute,
                                       UUID uuid) {
        AttributeInstance instance = host.m_21051_(attribute);
        if (instance != null) instance.m_22120_(uuid);
    }

    @SubscribeEvent
    public static void keepPossessionBoosts(LivingEvent.LivingTickEvent event) {
        LivingEntity host = event.getEntity();
        if (host.m_9236_().m_5776_() || !hasPossession(host)) return;
        if (FamiliarData.isFamiliar(host) || NecromancyServantData.isNecromanticBody(host)) {
            clearPossessionSilently(host);
            return;
        }
        // Ages the spirits every tick, but reapplies boosts only after a level-up or every 80
        // ticks. The periodic refresh is what picks up changes in the candle penalty.
        boolean leveledUp = tickPossessionLevels(host);
        if (leveledUp || host.f_19797_ % 80 == 0) {
            applyPossessionBoosts(host);
            SpiritPossessionEffects.refreshHostModifiers(host);
        }
        // Particles and the candle check run once every 20 ticks.
        if (host.m_9236_() instanceof ServerLevel level && host.f_19797_ % 20 == 0) {
            SpiritInteractionHelper.sendPossessionParticles(level, SpiritPossessionParticlesS2CPacket.Kind.SCULK_SOUL,
                    host.m_20185_(), host.m_20227_(0.7D), host.m_20189_(), 6, 0.35D, 0.45D, 0.35D, 0.01D);
            tryCandleEjection(level, host);
        }
        if (host instanceof Mob mob) {
            drivePossessedHost(mob);
        }
    }

    /**
     * Uses |= so every kind is still aged after an earlier one reports a change.
     */
    private static boolean tickPossessionLevels(LivingEntity host) {
        boolean changed = false;
        changed |= tickKindLevels(host, SpiritPossessionKind.EVIL_SPIRIT);
        changed |= tickKindLevels(host, SpiritPossessionKind.WITCHY_GHOST);
        changed |= tickKindLevels(host, SpiritPossessionKind.WISP);
        changed |= SpiritPossessionData.tickHostRecordAging(host);
        return changed;
    }

    /**
     * The holy entities have their target and aggression flag cleared every tick. Otherwise evil
     * possession takes priority over all else. Next, SpiritPossessionEffects can claim the tick.
     * The idle curiosity behaviours run only when the mob has no target or retaliation.
     */
    private static void drivePossessedHost(Mob host) {
        // Holy creatures resist possession-driven aggression
        if (host instanceof AngelEntity || host instanceof CelestialHealerEntity || host instanceof HealerGnomeEntity) {
            host.m_6710_(null);
            host.m_21561_(false);
            return;
        }
        if (hasHostilePossession(host)) {
            driveHostilePossessedHost(host);
            return;
        }
        if (SpiritPossessionEffects.drivePossessedHost(host)) return;
        if (hasRetaliationTarget(host) || host.m_5448_() != null) return;
        // Both curiosity checks can run in the same tick, but their 160 and 180 tick periods line
        // up only every 1440 ticks.
        if (hasWispPossession(host)) applySubtleWispCuriosity(host);
        if (hasWitchyGhostPossession(host)) applySubtleWitchyCuriosity(host);
    }

    /**
     * Keeps a target that is still valid. Otherwise it picks the closest valid entity within 16
     * blocks that the mob can see, comparing squared distances, or clears the target if there is
     * none. The mob then chases the target and strikes it at most once every 20 ticks when in
     * reach.
     */
    private static void driveHostilePossessedHost(Mob host) {
        LivingEntity target = host.m_5448_();
        if (!isValidPossessedTarget(host, target)) {
            target = null;
            double bestDistance = Double.MAX_VALUE;
            for (LivingEntity candidate : host.m_9236_().m_6443_(LivingEntity.class, host.m_20191_().m_82400_(16.0D),
                    possibleTarget -> isValidPossessedTarget(host, possibleTarget))) {
                double distance = host.m_20280_(candidate);
                if (distance < bestDistance && host.m_21574_().m_148306_(candidate)) {
                    bestDistance = distance;
                    target = candidate;
                }
            }
            host.m_6710_(target);
        }
        if (!isValidPossessedTarget(host, target)) return;

        host.m_21573_().m_5624_(target, SpiritInteractionHelper.possessedMoveSpeed(host, 1.15D));
        double attackRange = possessedAttackRange(host);
        // Requires an attack damage attribute, so mobs that cannot deal melee damage only chase.
        if (host.m_21051_(Attributes.f_22281_) != null
                && host.f_19797_ % 20 == 0
                && host.m_20280_(target) <= attackRange * attackRange) {
            host.m_7327_(target);
        }
    }

    private static void applySubtleWispCuriosity(Mob host) {
        // Acts only when the mob has finished its current path, on every 160th tick, and then with
        // a one-in-three roll.
        if (!(host.m_21573_().m_26571_()) || host.f_19797_ % 160 != 0) return;
        if (host.m_217043_().m_188503_(3) != 0) return;
        BlockPos water = SpiritInteractionHelper.findNearestWater(host.m_9236_(), host.m_20183_());
        BlockPos shore = findDryShorePosition(host, water);
        if (shore != null) {
            host.m_21573_().m_26519_(shore.m_123341_() + 0.5D, shore.m_123342_(), shore.m_123343_() + 0.5D, 0.62D);
        }
    }

    // Nearest dry, standable spot a short distance away from the given water
    private static BlockPos findDryShorePosition(Mob host, BlockPos water) {
        if (water == null) return null;
        BlockPos best = null;
        double bestDistance = Double.MAX_VALUE;
        for (BlockPos scan : BlockPos.m_121940_(water.m_7918_(-4, -1, -4), water.m_7918_(4, 2, 4))) {
            if (!host.m_9236_().m_46805_(scan)) continue;
            if (!host.m_9236_().m_6425_(scan).m_76178_() || !host.m_9236_().m_6425_(scan.m_7495_()).m_76178_()) continue;
            if (!host.m_9236_().m_8055_(scan).m_247087_()
                    || !host.m_9236_().m_8055_(scan.m_7494_()).m_247087_()
                    || !host.m_9236_().m_8055_(scan.m_7495_()).m_60783_(host.m_9236_(), scan.m_7495_(), Direction.UP)) {
                continue;
            }
            double waterDistance = scan.m_123331_(water);
            if (waterDistance < 4.0D || waterDistance > 20.0D) continue;
            double hostDistance = scan.m_123331_(host.m_20183_());
            if (hostDistance < bestDistance) {
                bestDistance = hostDistance;
                // The scan reuses one mutable position, so the chosen spot is copied to an
                // immutable one before it is kept.
                best = scan.m_7949_();
            }
        }
        return best;
    }

    /**
     * Same gating as the wisp version but every 180 ticks. The search for candles or lights is
     * scaled by the host's strongest spirit level, and the mob walks to an orbit point 4 to 6.5
     * blocks from the centre.
     */
    private static void applySubtleWitchyCuriosity(Mob host) {
        if (!host.m_21573_().m_26571_() || host.f_19797_ % 180 != 0) return;
        if (host.m_217043_().m_188503_(3) != 0) return;
        BlockPos center = SpiritInteractionHelper.findNearestCandleOrLight(
                host.m_9236_(), host.m_20183_(), hostMaxSpiritLevel(host));
        if (center == null) return;
        Vec3 point = SpiritInteractionHelper.orbitPointAround(center, host,
                4.0D + host.m_217043_().m_188500_() * 2.5D);
        host.m_21573_().m_26519_(point.f_82479_, point.f_82480_, point.f_82481_, 0.55D);
    }

    /**
     * True when the mob is already targeting its living last attacker, so curiosity does not pull
     * it out of the fight.
     */
    private static boolean hasRetaliationTarget(Mob host) {
        LivingEntity attacker = host.m_21188_();
        return attacker != null && attacker.m_6084_() && host.m_5448_() == attacker;
    }

    /**
     * Takes the highest level among the three listed kinds and the wandering records, with a floor
     * of 1.
     */
    private static int hostMaxSpiritLevel(LivingEntity host) {
        int max = totalPossessionCount(host) > 0 ? 1 : 0;
        for (SpiritPossessionKind kind : List.of(SpiritPossessionKind.EVIL_SPIRIT,
                SpiritPossessionKind.WITCHY_GHOST, SpiritPossessionKind.WISP)) {
            for (int level : kindLevels(host, kind, kindCount(host, kind))) {
                max = Math.max(max, level);
            }
        }
        for (CompoundTag record : SpiritPossessionData.hostRecords(host)) {
            max = Math.max(max, SpiritPossessionData.recordLevel(record));
        }
        return Math.max(1, max);
    }

    private static double possessedAttackRange(Mob host) {
        // Uses the square root of width squared plus 2, with a minimum of 2, then adds 1. Example:
        // a width of 2 gives sqrt(6) ≈ 2.45, plus 1 ≈ 3.45.
        return Math.sqrt(Math.max(4.0D, host.m_20205_() * host.m_20205_() + 2.0D)) + POSSESSED_ATTACK_RANGE_BONUS;
    }

    /**
     * Rejects null, dead or self targets and creative or spectator players, then leaves the
     * decision to MobAlignment.
     */
    private static boolean isValidPossessedTarget(Mob host, LivingEntity target) {
        if (target == null || !target.m_6084_() || target == host) return false;
        if (target instanceof Player player && (player.m_7500_() || player.m_5833_())) return false;
        return MobAlignment.canTarget(host, target, true);
    }

    @SubscribeEvent
    public static void releaseSpiritOnHostDeath(LivingDeathEvent event) {
        LivingEntity host = event.getEntity();
        if (!(host.m_9236_() instanceof ServerLevel level)) return;
        if (FamiliarData.isFamiliar(host) || host.getPersistentData().m_128471_("iModeNoWanderingSpiritSpawn") || !hasPossession(host)) return;

        // The counts are read before any release, because releaseKind needs the level lists that
        // writeAllCounts deletes afterwards.
        int evil = evilSpiritPossessionCount(host);
        int witchy = witchyGhostPossessionCount(host);
        int wisp = wispPossessionCount(host);
        int wandering = wanderingSpiritPossessionCount(host);
        int total = Math.min(3, evil + witchy + wisp + wandering);
        // Set before spawning, so isPossessionDeathHandled stays true even after the counts below
        // are cleared.
        host.getPersistentData().m_128379_(POSSESSION_DEATH_HANDLED_TAG, true);
        releaseKind(level, host, SpiritPossessionKind.EVIL_SPIRIT, evil, null);
        releaseKind(level, host, SpiritPossessionKind.WITCHY_GHOST, witchy, null);
        releaseKind(level, host, SpiritPossessionKind.WISP, wisp, null);
        releaseWanderingRecords(level, host, SpiritPossessionData.removeAllHostRecords(host, wandering), null);
        writeAllCounts(host, 0, 0, 0, 0);
        SpiritInteractionHelper.sendPossessionParticles(level, SpiritPossessionParticlesS2CPacket.Kind.SOUL_FIRE_FLAME,
                host.m_20185_(), host.m_20227_(0.65D), host.m_20189_(), 50 + total * 20, 0.6D, 0.8D, 0.6D, 0.06D);
    }

    // A nearby candle strong enough for one of the spirits draws that spirit out of the host
    private static void tryCandleEjection(ServerLevel level, LivingEntity host) {
        // At most one spirit leaves per call, which means one every 20 ticks while a suitable
        // candle stays in range.
        BlockPos candle = findSupportedCandle(level, host);
        if (candle == null) return;

        BlockState candleState = level.m_8055_(candle);
        SpiritPossessionKind kind = choosePossessionToRelease(host, candleState);
        if (kind == null) return;
        if (kind == SpiritPossessionKind.WANDERING_SPIRIT) {
            CompoundTag record = SpiritPossessionData.removeOneHostRecordMatching(host,
                    spiritRecord -> SpiritLevelData.candleSupportsLevel(candleState,
                            SpiritPossessionData.recordLevel(spiritRecord)));
            // An empty record means no record matched the candle, so the count is left unchanged.
            if (record.m_128456_()) return;
            writeKindCount(host, kind, Math.max(0, kindCount(host, kind) - 1));
            applyPossessionBoosts(host);
            SpiritPossessionEffects.refreshHostModifiers(host);
            releaseWanderingRecord(level, host, record, candle);
            return;
        }
        // The level is removed before the count is lowered. Trimming keeps the first entries, so
        // lowering the count first would drop the last level instead of the one the candle
        // matched.
        int releasedLevel = removeOneKindLevel(host, kind, candleState);
        writeKindCount(host, kind, Math.max(0, kindCount(host, kind) - 1));
        applyPossessionBoosts(host);
        releaseKind(level, host, kind, 1, candle, List.of(releasedLevel));
    }

    /**
     * Scans a 9x5x9 box but keeps only blocks within a squared distance of 16 (4 blocks). It
     * returns the closest loaded block that can draw out at least one of the host's spirits.
     */
    private static BlockPos findSupportedCandle(ServerLevel level, LivingEntity host) {
        BlockPos center = host.m_20183_();
        BlockPos best = null;
        double bestDistance = Double.MAX_VALUE;
        for (BlockPos scan : BlockPos.m_121940_(center.m_7918_(-4, -2, -4), center.m_7918_(4, 2, 4))) {
            if (!level.m_46805_(scan)) continue;
            double distance = scan.m_123331_(center);
            if (distance > 16.0D) continue;
            BlockState state = level.m_8055_(scan);
            if (!supportsAnyPossession(host, state)) continue;
            if (distance < bestDistance) {
                bestDistance = distance;
                best = scan.m_7949_();
            }
        }
        return best;
    }

    /**
     * True if the block supports the level of any spirit of the three listed kinds, or of any
     * wandering record while the wandering count is positive.
     */
    private static boolean supportsAnyPossession(LivingEntity host, BlockState candleState) {
        for (SpiritPossessionKind kind : List.of(SpiritPossessionKind.EVIL_SPIRIT,
                SpiritPossessionKind.WITCHY_GHOST, SpiritPossessionKind.WISP)) {
            for (int level : kindLevels(host, kind, kindCount(host, kind))) {
                if (SpiritLevelData.candleSupportsLevel(candleState, level)) return true;
            }
        }
        int wandering = wanderingSpiritPossessionCount(host);
        if (wandering <= 0) return false;
        for (CompoundTag record : SpiritPossessionData.hostRecords(host)) {
            if (SpiritLevelData.candleSupportsLevel(candleState, SpiritPossessionData.recordLevel(record))) return true;
        }
        return false;
    }

    /**
     * Wandering spirits are tried first, then evil spirits, witchy ghosts and wisps in that order.
     * The first kind with a level the candle supports is returned, or null if none.
     */
    private static SpiritPossessionKind choosePossessionToRelease(LivingEntity host, BlockState candleState) {
        int total = totalPossessionCount(host);
        if (total <= 0) return null;
        int wandering = wanderingSpiritPossessionCount(host);
        if (wandering > 0) {
            for (CompoundTag record : SpiritPossessionData.hostRecords(host)) {
                if (SpiritLevelData.candleSupportsLevel(candleState, SpiritPossessionData.recordLevel(record))) {
                    return SpiritPossessionKind.WANDERING_SPIRIT;
                }
            }
        }
        for (SpiritPossessionKind kind : List.of(SpiritPossessionKind.EVIL_SPIRIT,
                SpiritPossessionKind.WITCHY_GHOST, SpiritPossessionKind.WISP)) {
            for (int level : kindLevels(host, kind, kindCount(host, kind))) {
                if (SpiritLevelData.candleSupportsLevel(candleState, level)) return kind;
            }
        }
        return null;
    }

    /**
     * Picks a kind at random, weighted by count and walked in enum declaration order. Example:
     * with counts 1 and 2 of the first two kinds, a roll of 0 picks the first kind and rolls 1 or
     * 2 pick the second.
     */
    private static SpiritPossessionKind choosePossessionToRelease(LivingEntity host) {
        int total = totalPossessionCount(host);
        if (total <= 0) return null;
        int roll = host.m_217043_().m_188503_(total);
        for (SpiritPossessionKind kind : SpiritPossessionKind.values()) {
            int count = kindCount(host, kind);
            if (roll < count) return kind;
            roll -= count;
        }
        return null;
    }

    private static void releaseKind(ServerLevel level, LivingEntity host, SpiritPossessionKind kind, int count, BlockPos candle) {
        releaseKind(level, host, kind, count, candle, kindLevels(host, kind, count));
    }

    /**
     * Spawns count spirits of the kind. Spirit i takes levels[i], or level 1 when the list is
     * short. Each appears within about 0.43 blocks of the host horizontally, at 35% of its height
     * (at least 0.1) and facing the host's yaw. A candle, when given, hypnotizes the spirit near
     * it.
     */
    private static void releaseKind(ServerLevel level, LivingEntity host, SpiritPossessionKind kind, int count, BlockPos candle, List<Integer> levels) {
        for (int i = 0; i < count; i++) {
            Mob spirit = createReleasedSpirit(level, host, kind);
            // Entity creation can return null; that spirit is skipped and the loop goes on.
            if (spirit == null) continue;
            int releasedLevel = i < levels.size() ? levels.get(i) : 1;
            SpiritLevelData.setLevel(spirit, releasedLevel);
            double offsetX = (level.f_46441_.m_188500_() - 0.5D) * 0.85D;
            double offsetZ = (level.f_46441_.m_188500_() - 0.5D) * 0.85D;
            spirit.m_7678_(host.m_20185_() + offsetX, host.m_20186_() + Math.max(0.1D, host.m_20206_() * 0.35D),
                    host.m_20189_() + offsetZ, host.m_146908_(), 0.0F);
            if (candle != null) {
                SpiritLevelData.hypnotizeNearCandle(spirit, host, candle);
            }
            spirit.m_21530_();
            level.m_7967_(spirit);
        }
    }

    private static void releaseWanderingRecords(ServerLevel level, LivingEntity host, List<CompoundTag> records, BlockPos candle) {
        for (CompoundTag record : records) {
            releaseWanderingRecord(level, host, record, candle);
        }
    }

    /**
     * Restores the wandering spirit from its record, or from the fallback record when the record
     * is null or empty, then places it exactly like releaseKind does.
     */
    private static void releaseWanderingRecord(ServerLevel level, LivingEntity host, CompoundTag record, BlockPos candle) {
        WanderingSpiritEntity spirit = ModEntities.WANDERING_SPIRIT.get().m_20615_(level);
        if (spirit == null) return;
        SpiritPossessionData.applyRecord(spirit, record == null || record.m_128456_() ? SpiritPossessionData.fallbackRecord() : record);
        double offsetX = (level.f_46441_.m_188500_() - 0.5D) * 0.85D;
        double offsetZ = (level.f_46441_.m_188500_() - 0.5D) * 0.85D;
        spirit.m_7678_(host.m_20185_() + offsetX, host.m_20186_() + Math.max(0.1D, host.m_20206_() * 0.35D),
                host.m_20189_() + offsetZ, host.m_146908_(), 0.0F);
        if (candle != null) SpiritLevelData.hypnotizeNearCandle(spirit, host, candle);
        spirit.m_21530_();
        level.m_7967_(spirit);
    }

    /**
     * The wandering case has no record here, so it takes the fallback record.
     */
    private static Mob createReleasedSpirit(ServerLevel level, LivingEntity host, SpiritPossessionKind kind) {
        return switch (kind) {
            case EVIL_SPIRIT -> ModEntities.EVIL_SPIRIT.get().m_20615_(level);
            case WITCHY_GHOST -> ModEntities.WITCHY_GHOST.get().m_20615_(level);
            case WISP -> ModEntities.WISP.get().m_20615_(level);
            case WANDERING_SPIRIT -> {
                WanderingSpiritEntity spirit = ModEntities.WANDERING_SPIRIT.get().m_20615_(level);
                if (spirit != null) SpiritPossessionData.applyRecord(spirit, SpiritPossessionData.fallbackRecord());
                yield spirit;
            }
        };
    }

    // Wandering spirits keep their levels in host records, so they have no level tag
    private static String levelTag(SpiritPossessionKind kind) {
        return switch (kind) {
            case EVIL_SPIRIT -> EVIL_SPIRIT_LEVELS_TAG;
            case WITCHY_GHOST -> WITCHY_GHOST_LEVELS_TAG;
            case WISP -> WISP_LEVELS_TAG;
            case WANDERING_SPIRIT -> "";
        };
    }

    /**
     * Follows the same blank-key convention as levelTag; every age helper returns early on a blank
     * key.
     */
    private static String ageTag(SpiritPossessionKind kind) {
        return switch (kind) {
            case EVIL_SPIRIT -> EVIL_SPIRIT_AGES_TAG;
            case WITCHY_GHOST -> WITCHY_GHOST_AGES_TAG;
            case WISP -> WISP_AGES_TAG;
            case WANDERING_SPIRIT -> "";
        };
    }

    /**
     * Rebuilds the list with every old entry clamped and the new level appended at the end. A
     * missing list reads as empty, so the first spirit creates it.
     */
    private static void addKindLevel(LivingEntity host, SpiritPossessionKind kind, int level) {
        String tag = levelTag(kind);
        if (tag.isBlank()) return;
        ListTag levels = host.getPersistentData().m_128437_(tag, 3);
        ListTag copy = new ListTag();
        for (int i = 0; i < levels.size(); i++) {
            copy.add(IntTag.m_128679_(SpiritLevelData.clamp(levels.m_128763_(i))));
        }
        copy.add(IntTag.m_128679_(SpiritLevelData.clamp(level)));
        host.getPersistentData().m_128365_(tag, copy);
    }

    /**
     * Same rebuild-and-append as addKindAge's level counterpart, with negative ages raised to 0.
     */
    private static void addKindAge(LivingEntity host, SpiritPossessionKind kind, int age) {
        String tag = ageTag(kind);
        if (tag.isBlank()) return;
        ListTag ages = host.getPersistentData().m_128437_(tag, 3);
        ListTag copy = new ListTag();
        for (int i = 0; i < ages.size(); i++) copy.add(IntTag.m_128679_(Math.max(0, ages.m_128763_(i))));
        copy.add(IntTag.m_128679_(Math.max(0, age)));
        host.getPersistentData().m_128365_(tag, copy);
    }

    /**
     * Returns exactly count levels, reading from the stored list and padding with 1. Example:
     * count 3 with a stored list of [4] gives [4, 1, 1]. The result is empty for a null host, a
     * wandering spirit or a count of 0.
     */
    private static List<Integer> kindLevels(LivingEntity host, SpiritPossessionKind kind, int count) {
        List<Integer> result = new ArrayList<>();
        String tag = levelTag(kind);
        if (host == null || tag.isBlank() || count <= 0) return result;
        ListTag levels = host.getPersistentData().m_128437_(tag, 3);
        for (int i = 0; i < Math.min(count, levels.size()); i++) {
            result.add(SpiritLevelData.clamp(levels.m_128763_(i)));
        }
        while (result.size() < count) result.add(1);
        return result;
    }

    /**
     * Returns exactly count ages. Missing entries are padded with the minimum age for the matching
     * level, so a padded spirit does not drop below its level when it is next aged.
     */
    private static List<Integer> kindAges(LivingEntity host, SpiritPossessionKind kind, int count, List<Integer> levels) {
        List<Integer> result = new ArrayList<>();
        String tag = ageTag(kind);
        if (host == null || tag.isBlank() || count <= 0) return result;
        ListTag ages = host.getPersistentData().m_128437_(tag, 3);
        for (int i = 0; i < Math.min(count, ages.size()); i++) result.add(Math.max(0, ages.m_128763_(i)));
        while (result.size() < count) {
            int level = result.size() < levels.size() ? levels.get(result.size()) : 1;
            result.add(SpiritLevelData.ageFloorForLevel(level));
        }
        return result;
    }

    /**
     * Rewrites the list to exactly count entries, padding with level 1 if needed, or removes it
     * when the count is 0.
     */
    private static void trimKindLevels(LivingEntity host, SpiritPossessionKind kind, int count) {
        String tag = levelTag(kind);
        if (host == null || tag.isBlank()) return;
        if (count <= 0) {
            host.getPersistentData().m_128473_(tag);
            return;
        }
        List<Integer> levels = kindLevels(host, kind, count);
        ListTag trimmed = new ListTag();
        for (int i = 0; i < Math.min(count, levels.size()); i++) {
            trimmed.add(IntTag.m_128679_(SpiritLevelData.clamp(levels.get(i))));
        }
        host.getPersistentData().m_128365_(tag, trimmed);
    }

    /**
     * Same as trimKindLevels, but for ages; padded ages come from the levels.
     */
    private static void trimKindAges(LivingEntity host, SpiritPossessionKind kind, int count) {
        String tag = ageTag(kind);
        if (host == null || tag.isBlank()) return;
        if (count <= 0) {
            host.getPersistentData().m_128473_(tag);
            return;
        }
        List<Integer> levels = kindLevels(host, kind, count);
        List<Integer> ages = kindAges(host, kind, count, levels);
        ListTag trimmed = new ListTag();
        for (int i = 0; i < Math.min(count, ages.size()); i++) {
            trimmed.add(IntTag.m_128679_(Math.max(0, ages.get(i))));
        }
        host.getPersistentData().m_128365_(tag, trimmed);
    }

    // Ages every possessing spirit of the kind by one tick; true if any of them leveled up
    private static boolean tickKindLevels(LivingEntity host, SpiritPossessionKind kind) {
        int count = kindCount(host, kind);
        if (count <= 0 || kind == SpiritPossessionKind.WANDERING_SPIRIT) return false;
        List<Integer> levels = kindLevels(host, kind, count);
        List<Integer> ages = kindAges(host, kind, count, levels);
        ListTag newLevels = new ListTag();
        ListTag newAges = new ListTag();
        boolean changed = false;
        for (int i = 0; i < count; i++) {
            // Each spirit is packed into a temporary tag under the keys SpiritLevelData reads, so
            // the shared aging logic can advance it and report its new level.
            CompoundTag data = new CompoundTag();
            int oldLevel = i < levels.size() ? levels.get(i) : 1;
            data.m_128405_("iModeSpiritLevel", oldLevel);
            data.m_128405_("iModeSpiritAgeTicks", i < ages.size() ? ages.get(i) : SpiritLevelData.ageFloorForLevel(oldLevel));
            SpiritLevelData.tickAging(data);
            int newLevel = SpiritLevelData.level(data);
            newLevels.add(IntTag.m_128679_(newLevel));
            newAges.add(IntTag.m_128679_(Math.max(0, data.m_128451_("iModeSpiritAgeTicks"))));
            changed |= newLevel != oldLevel;
        }
        // Both lists are rewritten on every tick, which also normalises them to exactly count
        // entries.
        host.getPersistentData().m_128365_(levelTag(kind), newLevels);
        host.getPersistentData().m_128365_(ageTag(kind), newAges);
        return changed;
    }

    // Removes the first level the candle supports (or the first one) and returns it
    private static int removeOneKindLevel(LivingEntity host, SpiritPossessionKind kind, BlockState candleState) {
        String tag = levelTag(kind);
        if (host == null || tag.isBlank()) return 1;
        ListTag oldLevels = host.getPersistentData().m_128437_(tag, 3);
        if (oldLevels.isEmpty()) return 1;
        // If no level matches the candle, index 0 is removed. A missing list removes nothing and
        // reports level 1.
        int removeIndex = 0;
        int removedLevel = SpiritLevelData.clamp(oldLevels.m_128763_(0));
        for (int i = 0; i < oldLevels.size(); i++) {
            int candidateLevel = SpiritLevelData.clamp(oldLevels.m_128763_(i));
            if (SpiritLevelData.candleSupportsLevel(candleState, candidateLevel)) {
                removeIndex = i;
                removedLevel = candidateLevel;
                break;
            }
        }
        ListTag remaining = new ListTag();
        for (int i = 0; i < oldLevels.size(); i++) {
            if (i != removeIndex) remaining.add(IntTag.m_128679_(SpiritLevelData.clamp(oldLevels.m_128763_(i))));
        }
        if (remaining.isEmpty()) host.getPersistentData().m_128473_(tag);
        else host.getPersistentData().m_128365_(tag, remaining);
        // The age at the same index is removed so the level and age lists stay aligned.
        removeKindAgeAt(host, kind, removeIndex);
        return removedLevel;
    }

    private static void removeKindAgeAt(LivingEntity host, SpiritPossessionKind kind, int removeIndex) {
        String tag = ageTag(kind);
        if (host == null || tag.isBlank()) return;
        ListTag oldAges = host.getPersistentData().m_128437_(tag, 3);
        if (oldAges.isEmpty()) return;
        ListTag remaining = new ListTag();
        for (int i = 0; i < oldAges.size(); i++) {
            if (i != removeIndex) remaining.add(IntTag.m_128679_(Math.max(0, oldAges.m_128763_(i))));
        }
        if (remaining.isEmpty()) host.getPersistentData().m_128473_(tag);
        else host.getPersistentData().m_128365_(tag, remaining);
    }

    /**
     * Counts repeated labels. compactNames later turns a count above 1 into a " xN" suffix, e.g.
     * "Wisp Lv. 2 x3".
     */
    private static void addCompactName(Map<String, Integer> names, String name) {
        names.merge(name, 1, Integer::sum);
    }

    private static List<String> compactNames(Map<String, Integer> names) {
        List<String> result = new ArrayList<>();
        for (Map.Entry<String, Integer> entry : names.entrySet()) {
            result.add(entry.getValue() <= 1 ? entry.getKey() : entry.getKey() + " x" + entry.getValue());
        }
        return result;
    }

}
