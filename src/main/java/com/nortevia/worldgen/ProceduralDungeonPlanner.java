/*
 * Static pass-through between the dungeon event code and the generator. generateDungeon repeats
 * the shouldTryDungeon gate on the feet position before calling
 * ProceduralDungeonGenerator.generateNaturalUnderground. gridSize and zoneAt forward directly to
 * DungeonPieceRegistry and DifficultyZoneManager.
 */
package com.nortevia.worldgen;

import com.nortevia.difficulty.DifficultyZoneManager;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

public final class ProceduralDungeonPlanner {
    private ProceduralDungeonPlanner() {
    }

    public static boolean shouldTryDungeon(ServerLevel level, BlockPos chunkOrigin, int zone) {
        // Dungeon generation is disabled.
        return false;
    }

    public static int gridSize() {
        return DungeonPieceRegistry.gridSize();
    }

    public static boolean generateDungeon(ServerLevel level, BlockPos feetPos, int zone) {
        if (!shouldTryDungeon(level, feetPos, zone)) {
            return false;
        }

        return ProceduralDungeonGenerator.generateNaturalUnderground(level, feetPos, zone);
    }

    public static int zoneAt(ServerLevel level, BlockPos pos) {
        return DifficultyZoneManager.getZone(level, pos);
    }
}
