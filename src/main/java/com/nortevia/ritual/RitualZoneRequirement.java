/*
 * Maps players and positions to difficulty zones through DifficultyZoneManager and gates rituals
 * on a per-ritual minimum zone taken from RitualBalance. A negative minimum is treated as 0, and a
 * player whose level (from m_9236_) is not a ServerLevel is counted as zone 0.
 */
package com.nortevia.ritual;

import com.nortevia.difficulty.DifficultyZoneManager;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;

/**
 * Zone-access checks for ritual callers.
 */
public final class RitualZoneRequirement {
    private RitualZoneRequirement() {}

    public static int zoneOf(Player player) {
        // Looks up the zone at m_20183_ of the player; any non-server level falls through to 0.
        if (player.m_9236_() instanceof ServerLevel level) return DifficultyZoneManager.getZone(level, player.m_20183_());
        return 0;
    }

    public static int zoneAt(ServerLevel level, BlockPos position) {
        return DifficultyZoneManager.getZone(level, position);
    }

    public static RitualZoneSnapshot snapshot(Player player) {
        int zone = zoneOf(player);
        return new RitualZoneSnapshot(zone);
    }

    public static boolean meetsMinimumZone(Player player, int minimumZone) {
        return zoneOf(player) >= Math.max(0, minimumZone);
    }

    public static boolean checkRitualAccess(Player player, String ritualId, boolean sendMessage) {
        return requireMinimumZone(player, RitualBalance.minimumZone(ritualId), ritualId, sendMessage);
    }

    /**
     * The rejection signal carries no text, and sendMessage false makes this a silent check. For
     * example, a minimum of -3 becomes 0.
     */
    public static boolean requireMinimumZone(Player player, int minimumZone, String ritualName, boolean sendMessage) {
        int required = Math.max(0, minimumZone);
        int current = zoneOf(player);
        if (current >= required) return true;
        if (sendMessage) RitualFeedback.rejected(player);
        return false;
    }

    public record RitualZoneSnapshot(int zone) {}
}
