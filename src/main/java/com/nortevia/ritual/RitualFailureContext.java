/*
 * Carries, as one value, the level, focus position, player, ritual id, failure type, severity and
 * message describing a ritual failure.
 */
package com.nortevia.ritual;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;

public record RitualFailureContext(
        ServerLevel level,
        BlockPos focusPos,
        Player player,
        String ritualId,
        RitualFailureType type,
        RitualFailureSeverity severity,
        String message
) {
}
