/*
 * Describes one dungeon structure template by its size, kind, floor marker height and connectors,
 * with helpers that look up connectors and compute bounding corners from an origin. Template
 * bounds follow the piece size, while cell bounds always span a fixed 40 by 40 footprint.
 */
package com.nortevia.worldgen;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;

public record DungeonPiece(
        ResourceLocation structureId,
        Kind kind,
        int sizeX,
        int sizeY,
        int sizeZ,
        int pinkYPlusOne,
        List<DungeonConnector> connectors
) {
    public static final int CELL_SIZE_XZ = 40;
    public static final int MAX_ROOM_HEIGHT = 16;

    public DungeonPiece {
        // Copying gives the record an unmodifiable list that is cut off from later changes to the
        // caller's list, and rejects null entries.
        connectors = List.copyOf(connectors);
    }

    public int localFloorY() {
        return pinkYPlusOne - 1;
    }

    public Optional<DungeonConnector> connector(final String id) {
        return connectors.stream().filter(connector -> connector.id().equals(id)).findFirst();
    }

    public boolean isAboveMainFloor(final DungeonConnector connector) {
        // A connector is above the main floor only when its center's m_123342_ value exceeds
        // pinkYPlusOne + 2; with pinkYPlusOne 5, a value of 8 is above and 7 counts as below.
        return connector.center().m_123342_() > pinkYPlusOne + 2;
    }

    public boolean isBelowMainFloor(final DungeonConnector connector) {
        return !isAboveMainFloor(connector);
    }

    public Optional<DungeonConnector> firstConnector(final Direction side) {
        return connectors.stream().filter(connector -> connector.side() == side).findFirst();
    }

    public boolean hasConnector(final Direction side) {
        return firstConnector(side).isPresent();
    }

    public BlockPos maxFrom(final BlockPos origin) {
        // Each size is reduced by one and clamped at zero, so a 10×5×10 piece yields arguments 9,
        // 4, 9 and a size of 0 yields 0.
        return origin.m_7918_(Math.max(0, sizeX - 1), Math.max(0, sizeY - 1), Math.max(0, sizeZ - 1));
    }

    public BlockPos cellMinFrom(final BlockPos cellOrigin) {
        return cellOrigin;
    }

    public BlockPos cellMaxFrom(final BlockPos cellOrigin) {
        // Cell height never drops below MAX_ROOM_HEIGHT: sizeY 10 gives 16, while sizeY 20 gives
        // 19.
        return cellOrigin.m_7918_(CELL_SIZE_XZ - 1, Math.max(sizeY - 1, MAX_ROOM_HEIGHT), CELL_SIZE_XZ - 1);
    }

    public enum Kind {
        ENTRANCE,
        ROOM,
        STAIR_TEST
    }
}
