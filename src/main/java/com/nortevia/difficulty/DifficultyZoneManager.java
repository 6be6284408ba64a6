/*
 * Turns a world position into an integer difficulty zone and explains what that zone means.
 * getZone is the entry point: a feature switch comes first, then fixed zones for two dimensions, a
 * position-based zone in dungeon levels, 0 for other dimensions, and finally a zone from the X/Z
 * distance to world spawn. That distance is mapped through ProgressionDifficulty's thresholds, and
 * zoneStartDistance and zoneEndDistance turn a zone back into its block range. describe bundles
 * the zone with ProgressionDifficulty bonuses and OreProgression unlock text into a ZoneInfo
 * record.
 */
package com.nortevia.difficulty;

import com.nortevia.config.IModeFeatures;
import com.nortevia.registry.ModDimensions;
import com.nortevia.worldgen.DungeonDimensionRoomGenerator;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

public final class DifficultyZoneManager {
    private DifficultyZoneManager() {
    }

    /**
     * Check order matters: the feature switch overrides every dimension, and the dungeon test must
     * come before the final dimension test or dungeon levels would fall through to 0.
     */
    public static int getZone(ServerLevel level, BlockPos position) {
        if (!IModeFeatures.zoneProgressionEnabled()) {
            return IModeFeatures.disabledZoneFallback();
        }
        if (level.m_46472_() == Level.f_46429_) {
            return ProgressionDifficulty.NETHER_BASE_ZONE;
        }
        if (level.m_46472_() == Level.f_46430_) {
            return ProgressionDifficulty.END_BASE_ZONE;
        }
        if (ModDimensions.isDungeon(level)) {
            return DungeonDimensionRoomGenerator.zoneForPosition(position);
        }
        if (level.m_46472_() != Level.f_46428_) {
            return 0;
        }

        double rawDistance = getHorizontalDistanceFromSpawn(level, position);
        return getOverworldZone(rawDistance);
    }

    /**
     * Negative distances clamp to 0, then the thresholds are tested in ascending order; for
     * example, 750 blocks fails the 300 and 600 checks and passes the 900 check, giving zone 2.
     */
    public static int getOverworldZone(double distanceFromSpawn) {
        double distance = Math.max(0.0D, distanceFromSpawn);

        if (distance < ProgressionDifficulty.ZONE_1_START_BLOCKS) {
            return 0;
        }
        if (distance < ProgressionDifficulty.ZONE_2_START_BLOCKS) {
            return 1;
        }
        if (distance < ProgressionDifficulty.ZONE_3_START_BLOCKS) {
            return 2;
        }
        if (distance < ProgressionDifficulty.ZONE_4_START_BLOCKS) {
            return 3;
        }
        if (distance < ProgressionDifficulty.ZONE_5_START_BLOCKS) {
            return 4;
        }
        if (distance < ProgressionDifficulty.ZONE_6_START_BLOCKS) {
            return 5;
        }
        if (distance < ProgressionDifficulty.ZONE_7_START_BLOCKS) {
            return 6;
        }
        if (distance < ProgressionDifficulty.ZONE_8_START_BLOCKS) {
            return 7;
        }
        if (distance < ProgressionDifficulty.ZONE_9_START_BLOCKS) {
            return 8;
        }

        // Past the last threshold, zones grow without bound, one per HIGH_ZONE_WIDTH_BLOCKS: 5,500
        // blocks gives 9 + floor(1,500 / 1,000) = 10.
        return 9 + (int) Math.floor((distance - ProgressionDifficulty.ZONE_9_START_BLOCKS)
                / ProgressionDifficulty.HIGH_ZONE_WIDTH_BLOCKS);
    }

    /**
     * Height is ignored and the result is straight-line distance in X and Z: an offset of 300 and
     * 400 gives 500 blocks, which is zone 1.
     */
    public static double getHorizontalDistanceFromSpawn(ServerLevel level, BlockPos position) {
        BlockPos spawn = level.m_220360_();
        double dx = position.m_123341_() - spawn.m_123341_();
        double dz = position.m_123343_() - spawn.m_123343_();
        return Math.sqrt(dx * dx + dz * dz);
    }

    /**
     * Returns exactly the unwarped distance, so both distance methods currently give the same
     * value.
     */
    public static double getWarpedHorizontalDistanceFromSpawn(ServerLevel level, BlockPos position) {
        return getHorizontalDistanceFromSpawn(level, position);
    }

    /**
     * Inverse of getOverworldZone: negative zones count as 0, and zones above 8 extend linearly,
     * so zone 11 starts at 4,000 + 2 × 1,000 = 6,000.
     */
    public static int zoneStartDistance(int zone) {
        return switch (Math.max(0, zone)) {
            case 0 -> 0;
            case 1 -> ProgressionDifficulty.ZONE_1_START_BLOCKS;
            case 2 -> ProgressionDifficulty.ZONE_2_START_BLOCKS;
            case 3 -> ProgressionDifficulty.ZONE_3_START_BLOCKS;
            case 4 -> ProgressionDifficulty.ZONE_4_START_BLOCKS;
            case 5 -> ProgressionDifficulty.ZONE_5_START_BLOCKS;
            case 6 -> ProgressionDifficulty.ZONE_6_START_BLOCKS;
            case 7 -> ProgressionDifficulty.ZONE_7_START_BLOCKS;
            case 8 -> ProgressionDifficulty.ZONE_8_START_BLOCKS;
            default -> ProgressionDifficulty.ZONE_9_START_BLOCKS
                    + (Math.max(0, zone) - 9) * ProgressionDifficulty.HIGH_ZONE_WIDTH_BLOCKS;
        };
    }

    /**
     * The end is inclusive, one block before the next zone starts: zone 0 covers 0 to 299 and zone
     * 2 ends at 899.
     */
    public static int zoneEndDistance(int zone) {
        return zoneStartDistance(zone + 1) - 1;
    }

    public static ZoneInfo describe(ServerLevel level, BlockPos position) {
        int zone = getZone(level, position);
        // Distance is only computed in the distance-based dimension; everywhere else, dungeons
        // included, it is set to -1 as a marker.
        double distance = level.m_46472_() == Level.f_46428_ ? getHorizontalDistanceFromSpawn(level, position) : -1.0D;

        return new ZoneInfo(
                zone,
                ProgressionDifficulty.combatStatZone(zone),
                ProgressionDifficulty.isCombatStatCapActive(zone),
                distance,
                ProgressionDifficulty.flatHealthBonus(zone),
                ProgressionDifficulty.flatDamageBonus(zone),
                ProgressionDifficulty.flatBossHealthBonus(zone),
                ProgressionDifficulty.flatBossDamageBonus(zone),
                ProgressionDifficulty.lootMultiplier(zone),
                ProgressionDifficulty.xpMultiplier(zone),
                OreProgression.unlockedDescription(zone),
                OreProgression.nextUnlockDescription(zone)
        );
    }

    /**
     * Immutable snapshot of one position's zone and everything derived from it; the combat fields
     * use the capped combat zone, not the raw zone.
     */
    public record ZoneInfo(
            int zone,
            int combatZone,
            boolean combatCapActive,
            double distanceFromSpawn,
            double healthBonus,
            double damageBonus,
            double bossHealthBonus,
            double bossDamageBonus,
            double lootMultiplier,
            double xpMultiplier,
            String unlockedOres,
            String nextOreUnlock
    ) {
    }
}
