/*
 * Records where one dungeon piece sits, by block origin and grid-cell origin, and which of its
 * connectors are in use.
 */
package com.nortevia.worldgen;

import java.util.Set;

import net.minecraft.core.BlockPos;

public record DungeonPlacedPiece(
        DungeonPiece piece,
        BlockPos origin,
        BlockPos cellOrigin,
        Set<String> activeConnectorIds
) {
    /**
     * Set.copyOf freezes the ids, and a null set or id throws NullPointerException.
     */
    public DungeonPlacedPiece {
        activeConnectorIds = Set.copyOf(activeConnectorIds);
    }

    /**
     * Matches by id, so ids must be unique within a piece.
     */
    public boolean isConnectorActive(DungeonConnector connector) {
        return activeConnectorIds.contains(connector.id());
    }

    public BlockPos min() {
        return origin;
    }

    public BlockPos max() {
        return piece.maxFrom(origin);
    }

    public BlockPos cellMin() {
        return piece.cellMinFrom(cellOrigin);
    }

    public BlockPos cellMax() {
        return piece.cellMaxFrom(cellOrigin);
    }
}
