/*
 * Turns a coordinate stone item into a ritual target according to the stone's mode, and finds the
 * server player for a player target. fromTeleportStone is the entry point: it rejects anything
 * that is not a non-empty CoordinateStoneItem, then dispatches to a private resolver for the mode.
 * Each resolver returns empty when the data it needs is missing from the stone.
 */
package com.nortevia.ritual.target;

import com.nortevia.item.CoordinateStoneItem;
import com.nortevia.item.CoordinateStoneMode;
import com.nortevia.ritual.CoordinateStoneTarget;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

public final class RitualTargetResolver {
    private RitualTargetResolver() {
    }

    /**
     * GREY mode always yields empty, and sourcePos is passed on only in the PURPLE coordinate
     * case.
     */
    public static Optional<RitualTarget> fromTeleportStone(ItemStack stone, @Nullable BlockPos sourcePos) {
        if (stone == null || stone.m_41619_() || !(stone.m_41720_() instanceof CoordinateStoneItem)) {
            return Optional.empty();
        }

        CoordinateStoneMode mode = CoordinateStoneItem.getMode(stone);
        return switch (mode) {
            case GREY -> Optional.empty();
            case PURPLE -> resolveCoordinate(stone, sourcePos);
            case RED -> resolvePlayer(stone);
            case CYAN -> resolveCuboid(stone);
        };
    }

    /**
     * Returns empty for null arguments, or when the server lookup by the target's UUID gives null.
     */
    public static Optional<ServerPlayer> resolvePlayer(MinecraftServer server, PlayerRitualTarget target) {
        if (server == null || target == null) {
            return Optional.empty();
        }

        return Optional.ofNullable(server.m_6846_().m_11259_(target.playerId()));
    }

    private static Optional<RitualTarget> resolveCoordinate(ItemStack stone, @Nullable BlockPos sourcePos) {
        return CoordinateStoneItem.getPurpleTarget(stone)
                .map(target -> new CoordinateRitualTarget(
                        target.dimension(),
                        target.targetPos(),
                        sourcePos
                ));
    }

    private static Optional<RitualTarget> resolvePlayer(ItemStack stone) {
        Optional<UUID> playerTargetId = CoordinateStoneItem.getPlayerTargetId(stone);

        if (playerTargetId.isEmpty()) {
            return Optional.empty();
        }

        // When the stone stores no name, the UUID string is used instead, so describe() shows the
        // UUID either way.
        String name = CoordinateStoneItem.getPlayerTargetName(stone)
                .orElse(playerTargetId.get().toString());

        return Optional.of(new PlayerRitualTarget(playerTargetId.get(), name));
    }

    private static Optional<RitualTarget> resolveCuboid(ItemStack stone) {
        Optional<CoordinateStoneTarget> firstCorner = CoordinateStoneItem.getFirstCorner(stone);
        Optional<CoordinateStoneTarget> secondCorner = CoordinateStoneItem.getSecondCorner(stone);

        // Either corner missing means the cuboid is incomplete, so no target is made.
        if (firstCorner.isEmpty() || secondCorner.isEmpty()) {
            return Optional.empty();
        }

        // Both corners must lie in the same dimension
        if (!firstCorner.get().dimension().equals(secondCorner.get().dimension())) {
            return Optional.empty();
        }

        // The corners are passed in stored order; CuboidRitualTarget sorts them per axis itself.
        return Optional.of(new CuboidRitualTarget(
                firstCorner.get().dimension(),
                firstCorner.get().targetPos(),
                secondCorner.get().targetPos()
        ));
    }
}
