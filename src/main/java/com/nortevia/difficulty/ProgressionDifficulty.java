/*
 * Holds the numeric tuning for zone-based difficulty. It defines the distance thresholds
 * DifficultyZoneManager uses, fixed zones for other dimensions and dungeons, and pure functions
 * that turn a zone into multipliers and bonuses for mob stats, rewards, pack size and elite mobs.
 * Every function first clamps negative zones to 0 through safeZone. Most cap growth at some zone:
 * 50 for combat stats, 100 for pack size and most elite values, 1,000 for rewards.
 */
package com.nortevia.difficulty;

public final class ProgressionDifficulty {
    /**
     * These thresholds must stay strictly ascending, because getOverworldZone tests them in order
     * and zoneStartDistance returns them directly.
     */
    public static final int ZONE_1_START_BLOCKS = 300;
    public static final int ZONE_2_START_BLOCKS = 600;
    public static final int ZONE_3_START_BLOCKS = 900;
    public static final int ZONE_4_START_BLOCKS = 1_200;
    public static final int ZONE_5_START_BLOCKS = 1_600;
    public static final int ZONE_6_START_BLOCKS = 2_000;
    public static final int ZONE_7_START_BLOCKS = 2_600;
    public static final int ZONE_8_START_BLOCKS = 3_200;
    public static final int ZONE_9_START_BLOCKS = 4_000;
    /**
     * Each zone past 9 spans this many blocks.
     */
    public static final int HIGH_ZONE_WIDTH_BLOCKS = 1_000;
    /**
     * Zone beyond which health and damage bonuses stop growing.
     */
    public static final int COMBAT_STAT_CAP_ZONE = 50;
    public static final int NETHER_BASE_ZONE = 30;
    public static final int END_BASE_ZONE = 50;
    /**
     * Dungeon zones start at 20 and gain one per 38 blocks of horizontal depth.
     */
    public static final int DUNGEON_MIN_ZONE = 20;
    public static final int DUNGEON_MAX_ZONE = 50;
    public static final int DUNGEON_ZONE_STEP_BLOCKS = 38;
    public static final int HOSTILE_DAYLIGHT_START_ZONE = 50;
    public static final int PACK_SIZE_CAP_ZONE = 100;
    public static final int REWARD_BONUS_CAP_ZONE = 1_000;

    /**
     * A 1% reward bonus per zone, up to REWARD_BONUS_CAP_ZONE.
     */
    private static final double REWARD_BONUS_PER_ZONE = 0.01D;
    private static final double NORMAL_HEALTH_PER_ZONE = 1.02D;
    private static final double NORMAL_DAMAGE_PER_ZONE = 0.10D;
    private static final double BOSS_HEALTH_PER_ZONE = 2.40D;
    private static final double BOSS_DAMAGE_PER_ZONE = 0.10D;

    private ProgressionDifficulty() {
    }

    public static int safeZone(int zone) {
        return Math.max(0, zone);
    }

    /**
     * Fixed table up to zone 8, then one more per zone: zone 3 gives 1.0 and zone 12 gives 4.0 + 3
     * = 7.0.
     */
    public static double zonePowerMultiplier(int zone) {
        int safeZone = safeZone(zone);
        return switch (safeZone) {
            case 0 -> 0.500D;
            case 1 -> 0.625D;
            case 2 -> 0.750D;
            case 3 -> 1.000D;
            case 4 -> 1.500D;
            case 5 -> 2.000D;
            case 6 -> 2.500D;
            case 7 -> 3.000D;
            case 8 -> 3.500D;
            default -> 4.0D + (safeZone - 9);
        };
    }

    /**
     * A depth of 100 blocks gives floor(100 / 38) = 2 steps, so zone 22; from 1,140 blocks on, the
     * result holds at the cap of 50.
     */
    public static int dungeonZone(double horizontalDepthBlocks) {
        int depthSteps = (int) Math.floor(Math.max(0.0D, horizontalDepthBlocks) / DUNGEON_ZONE_STEP_BLOCKS);
        return Math.min(COMBAT_STAT_CAP_ZONE, DUNGEON_MIN_ZONE + depthSteps);
    }

    public static int combatStatZone(int zone) {
        return Math.min(COMBAT_STAT_CAP_ZONE, safeZone(zone));
    }

    /**
     * True only strictly above 50; at zone 50 the stats already equal the cap but this still
     * reports false.
     */
    public static boolean isCombatStatCapActive(int zone) {
        return safeZone(zone) > COMBAT_STAT_CAP_ZONE;
    }

    /**
     * The flat bonuses scale linearly with the capped zone: zone 10 gives 10.2 health, 1.0 damage,
     * 24.0 boss health and 1.0 boss damage.
     */
    public static double flatHealthBonus(int zone) {
        return combatStatZone(zone) * NORMAL_HEALTH_PER_ZONE;
    }

    public static double flatDamageBonus(int zone) {
        return combatStatZone(zone) * NORMAL_DAMAGE_PER_ZONE;
    }

    public static double flatBossHealthBonus(int zone) {
        return combatStatZone(zone) * BOSS_HEALTH_PER_ZONE;
    }

    public static double flatBossDamageBonus(int zone) {
        return combatStatZone(zone) * BOSS_DAMAGE_PER_ZONE;
    }

    /**
     * Zone 25 gives 1.25, and any zone from 1,000 up gives 11.0; XP and loot share this same
     * value.
     */
    public static double rewardMultiplier(int zone) {
        int rewardZone = Math.min(REWARD_BONUS_CAP_ZONE, safeZone(zone));
        return 1.0D + (rewardZone * REWARD_BONUS_PER_ZONE);
    }

    public static double xpMultiplier(int zone) {
        return rewardMultiplier(zone);
    }

    public static double lootMultiplier(int zone) {
        return rewardMultiplier(zone);
    }

    /**
     * One extra spawn per ten zones, rounded down: zone 37 gives 3, and it stops at 10 from zone
     * 100 on.
     */
    public static int zoneSpawnBonus(int zone) {
        return Math.min(10, safeZone(zone) / 10);
    }

    public static int highZonePackSize(int zone) {
        return 1 + zoneSpawnBonus(zone);
    }

    /**
     * Never below 1 and never above 10: zone 5 gives 1, zone 37 gives 3, and any zone from 100
     * gives 10.
     */
    public static int legacyHighZonePackSize(int zone) {
        int safeZone = Math.min(PACK_SIZE_CAP_ZONE, safeZone(zone));
        return Math.max(1, safeZone / 10);
    }

    /**
     * Ramps from about 0.006 at zone 10 to 0.25 at zone 50, where both branches meet. It then adds
     * 0.025 per zone, reaching the 0.75 cap at zone 70.
     */
    public static double eliteChance(int zone) {
        int safeZone = safeZone(zone);
        if (safeZone < 10) {
            return 0.0D;
        }
        if (safeZone <= 50) {
            return 0.25D * (safeZone - 9) / 41.0D;
        }
        return Math.min(0.75D, 0.25D + (safeZone - 50) * 0.025D);
    }

    /**
     * Jumps from 1.0 to 1.1 at zone 10, then adds 0.4 / 90 per zone to reach the 1.5 cap at zone
     * 100.
     */
    public static double eliteSizeScale(int zone) {
        int safeZone = safeZone(zone);
        if (safeZone < 10) {
            return 1.0D;
        }
        return Math.min(1.5D, 1.1D + (safeZone - 10) * 0.0044444444444444444D);
    }

    /**
     * Adds 0.55 / 90 per zone from 1.2 at zone 10, so the 1.75 cap is hit at zone 100.
     */
    public static double eliteHealthMultiplier(int zone) {
        int safeZone = safeZone(zone);
        if (safeZone < 10) {
            return 1.0D;
        }
        return Math.min(1.75D, 1.2D + (safeZone - 10) * 0.006111111111111111D);
    }

    /**
     * Adds 0.3 / 90 per zone from 1.1 at zone 10, reaching the 1.4 cap at zone 100.
     */
    public static double eliteDamageMultiplier(int zone) {
        int safeZone = safeZone(zone);
        if (safeZone < 10) {
            return 1.0D;
        }
        return Math.min(1.4D, 1.1D + (safeZone - 10) * 0.003333333333333333D);
    }

    /**
     * Goes from 2 at zone 10 to the cap of 16 at zone 100.
     */
    public static double eliteArmorBonus(int zone) {
        int safeZone = safeZone(zone);
        if (safeZone < 10) {
            return 0.0D;
        }
        return Math.min(16.0D, 2.0D + (safeZone - 10) * (14.0D / 90.0D));
    }

    /**
     * Goes from 1 at zone 10 to the cap of 8 at zone 100.
     */
    public static double eliteToughnessBonus(int zone) {
        int safeZone = safeZone(zone);
        if (safeZone < 10) {
            return 0.0D;
        }
        return Math.min(8.0D, 1.0D + (safeZone - 10) * (7.0D / 90.0D));
    }

    /**
     * Goes from 0.15 at zone 10 to the cap of 0.65 at zone 100.
     */
    public static double eliteKnockbackResistanceBonus(int zone) {
        int safeZone = safeZone(zone);
        if (safeZone < 10) {
            return 0.0D;
        }
        return Math.min(0.65D, 0.15D + (safeZone - 10) * (0.50D / 90.0D));
    }
}
