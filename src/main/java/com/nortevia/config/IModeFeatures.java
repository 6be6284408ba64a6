/*
 * Wraps IModeServerConfig entries in static getters that the enforcement and command code query.
 * Several getters combine switches so that a dependent system reports off whenever a parent switch
 * is off; possession, for example, needs spirits, and ritual ruins need both world generation and
 * rituals. The class also maps ritual ids to the switch that governs them by substring matching.
 * It detects whether any major switch is off, and it exposes unlock flags that count only while
 * the matching progression is off.
 */
package com.nortevia.config;

import java.util.Locale;

/** Centralised modular-feature checks. */
public final class IModeFeatures {
    private IModeFeatures() {
    }

    public static boolean ritualsEnabled() { return IModeServerConfig.RITUALS.get(); }
    public static boolean necromancyEnabled() { return IModeServerConfig.NECROMANCY.get(); }
    public static boolean zoneProgressionEnabled() { return IModeServerConfig.ZONE_PROGRESSION.get(); }
    public static boolean levelProgressionEnabled() { return IModeServerConfig.LEVEL_PROGRESSION.get(); }
    public static boolean herbologyEnabled() { return IModeServerConfig.HERBOLOGY.get(); }
    public static boolean potioncraftEnabled() { return IModeServerConfig.POTIONCRAFT.get(); }
    public static boolean contractsEnabled() { return IModeServerConfig.CONTRACTS.get(); }
    public static boolean familiarsEnabled() { return IModeServerConfig.FAMILIARS.get(); }
    public static boolean spiritsEnabled() { return IModeServerConfig.SPIRITS.get(); }
    /**
     * Possession needs spirits. Exorcism needs both rituals and spirits, so turning off either
     * parent also turns these off, whatever their own entries say.
     */
    public static boolean possessionEnabled() { return spiritsEnabled() && IModeServerConfig.POSSESSION.get(); }
    public static boolean exorcismEnabled() { return ritualsEnabled() && spiritsEnabled() && IModeServerConfig.EXORCISM.get(); }
    public static boolean manaEnabled() { return IModeServerConfig.MANA.get(); }
    public static boolean dungeonsEnabled() { return IModeServerConfig.DUNGEONS.get(); }
    public static boolean worldGenerationEnabled() { return IModeServerConfig.WORLD_GENERATION.get(); }
    public static boolean customMobSpawningEnabled() { return IModeServerConfig.CUSTOM_MOB_SPAWNING.get(); }
    public static boolean highZoneHostileDaySpawnsEnabled() { return IModeServerConfig.HIGH_ZONE_HOSTILE_DAY_SPAWNS.get(); }
    /**
     * Ritual ruins need world generation, rituals and their own entry all true. World candles need
     * world generation and their own entry.
     */
    public static boolean ritualRuinsEnabled() { return worldGenerationEnabled() && ritualsEnabled() && IModeServerConfig.RITUAL_RUINS.get(); }
    public static double ritualRuinCompletion() { return IModeServerConfig.RITUAL_RUIN_COMPLETION.get(); }
    public static boolean worldCandlesEnabled() { return worldGenerationEnabled() && IModeServerConfig.WORLD_CANDLES.get(); }
    public static boolean v1SpellSystemEnabled() { return IModeServerConfig.V1_SPELL_SYSTEM.get(); }
    public static boolean v2SpellSystemEnabled() { return IModeServerConfig.V2_SPELL_SYSTEM.get(); }
    public static int v1MerchantScrollPrice() { return IModeServerConfig.V1_MERCHANT_SCROLL_PRICE.get(); }
    public static double v1ChestScrollRate() { return IModeServerConfig.V1_CHEST_SCROLL_RATE.get(); }
    public static double mysteriousMerchantSpawnRate() { return IModeServerConfig.MYSTERIOUS_MERCHANT_SPAWN_RATE.get(); }
    public static int chalkDuration() { return IModeServerConfig.CHALK_DURATION.get(); }
    public static int bindingNeedleDuration() { return IModeServerConfig.BINDING_NEEDLE_DURATION.get(); }

    /**
     * Each of these three combines the rituals switch with the owning system. Either one being off
     * makes the result false.
     */
    public static boolean canRaiseDead() {
        return ritualsEnabled() && necromancyEnabled();
    }

    public static boolean canUseFamiliarRituals() {
        return ritualsEnabled() && familiarsEnabled();
    }

    public static boolean canUseContractRituals() {
        return ritualsEnabled() && contractsEnabled();
    }

    /**
     * Returns false for every id when rituals are off. Otherwise the first matching substring
     * decides, so "imode:Raise_Dead_Altar" lowercases, matches raise_dead and returns
     * necromancyEnabled. An id that matches nothing, including null, returns true.
     */
    public static boolean ritualEnabled(String ritualId) {
        if (!ritualsEnabled()) return false;

        // Locale.ROOT keeps the lowercasing independent of the server's default locale. A null id
        // becomes an empty string so the contains calls can run.
        String id = ritualId == null ? "" : ritualId.toLowerCase(Locale.ROOT);
        if (id.contains("raise_dead")) return necromancyEnabled();
        if (id.contains("exorcism")) return exorcismEnabled();
        if (id.contains("familiar_binding") || id.contains("familiar_revival")) return familiarsEnabled();
        if (id.contains("zone_claim") || id.contains("zone_provocation") || id.contains("zone_beacon")) {
            return zoneProgressionEnabled();
        }
        return true;
    }

    /**
     * Returns true as soon as any listed switch is off. The settings for ritual ruins, world
     * candles, spell systems, spawn rates, durations and high-zone daytime spawns are not counted.
     * Possession and exorcism are read raw, but since spirits and rituals are already in the
     * chain, the result matches what the combined getters would give.
     */
    public static boolean hasPotentiallyDestructiveChanges() {
        return !ritualsEnabled()
                || !necromancyEnabled()
                || !zoneProgressionEnabled()
                || !levelProgressionEnabled()
                || !herbologyEnabled()
                || !potioncraftEnabled()
                || !contractsEnabled()
                || !familiarsEnabled()
                || !spiritsEnabled()
                || !IModeServerConfig.POSSESSION.get()
                || !IModeServerConfig.EXORCISM.get()
                || !manaEnabled()
                || !dungeonsEnabled()
                || !worldGenerationEnabled()
                || !customMobSpawningEnabled();
    }

    public static int disabledZoneFallback() {
        return IModeServerConfig.DISABLED_ZONE_FALLBACK.get();
    }

    /**
     * Returns true only when zone progression is off and the unlock entry is true, so the entry
     * has no effect while progression is on.
     */
    public static boolean unlockAllZoneContent() {
        return !zoneProgressionEnabled() && IModeServerConfig.UNLOCK_ALL_ZONE_CONTENT.get();
    }

    /**
     * This is the level that ConfigEnforcementEvents forces on players while level progression is
     * off.
     */
    public static int fixedLevel() {
        return IModeServerConfig.FIXED_LEVEL.get();
    }

    /**
     * Like the zone unlock, this is true only when level progression is off and its own entry is
     * true.
     */
    public static boolean unlockAllLevelContent() {
        return !levelProgressionEnabled() && IModeServerConfig.UNLOCK_ALL_LEVEL_CONTENT.get();
    }

    public static boolean levelUpSoundsEnabled() {
        return IModeServerConfig.LEVEL_UP_SOUNDS.get();
    }
}
