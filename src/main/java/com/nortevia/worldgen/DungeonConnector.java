/*
 * Describes a piece connector as a facing side plus an inclusive block box in piece-local
 * coordinates, and computes where to place a piece so that two connectors meet. center,
 * containsLocal and kissingOriginFor sort each axis, so the two corners may be given in either
 * order. kissingOriginFor requires opposite sides. It aligns the two centres on the axes across
 * the face, then offsets along the target's side so that the boxes touch without overlapping.
 */
package com.nortevia.worldgen;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public record DungeonConnector(String id, Direction side, BlockPos min, BlockPos max) {
    public BlockPos center() {
        // Integer division truncates toward zero. With x from 0 to 3 the centre x is 1, and a sum
        // of -3 gives -1.
        return new BlockPos(
                (min.m_123341_() + max.m_123341_()) / 2,
                (min.m_123342_() + max.m_123342_()) / 2,
                (min.m_123343_() + max.m_123343_()) / 2
        );
    }

    public boolean containsLocal(BlockPos localPos) {
        // Inclusive at both ends on every axis.
        return localPos.m_123341_() >= Math.min(min.m_123341_(), max.m_123341_())
                && localPos.m_123341_() <= Math.max(min.m_123341_(), max.m_123341_())
                && localPos.m_123342_() >= Math.min(min.m_123342_(), max.m_123342_())
                && localPos.m_123342_() <= Math.max(min.m_123342_(), max.m_123342_())
                && localPos.m_123343_() >= Math.min(min.m_123343_(), max.m_123343_())
                && localPos.m_123343_() <= Math.max(min.m_123343_(), max.m_123343_());
    }

    public Iterable<BlockPos> localBlocks() {
        return BlockPos.m_121940_(min, max);
    }

    // Origin for this piece so that its connector sits directly against the target connector, outside it.
    public BlockPos kissingOriginFor(DungeonConnector target, BlockPos targetOrigin) {
        // Same-side or perpendicular pairs throw, since only opposite directions can meet face to
        // face.
        if (side.m_122424_() != target.side()) {
            throw new IllegalArgumentException("Cannot kiss connector " + id + " to non-opposite connector " + target.id());
        }

        BlockPos targetCenter = target.center();
        BlockPos ownCenter = center();
        // These first put both centres at the same world position; the switch then overwrites the
        // one axis along the target's side.
        int originX = targetOrigin.m_123341_() + targetCenter.m_123341_() - ownCenter.m_123341_();
        int originY = targetOrigin.m_123342_() + targetCenter.m_123342_() - ownCenter.m_123342_();
        int originZ = targetOrigin.m_123343_() + targetCenter.m_123343_() - ownCenter.m_123343_();

        int targetMinX = Math.min(target.min().m_123341_(), target.max().m_123341_());
        int targetMaxX = Math.max(target.min().m_123341_(), target.max().m_123341_());
        int targetMinY = Math.min(target.min().m_123342_(), target.max().m_123342_());
        int targetMaxY = Math.max(target.min().m_123342_(), target.max().m_123342_());
        int targetMinZ = Math.min(target.min().m_123343_(), target.max().m_123343_());
        int targetMaxZ = Math.max(target.min().m_123343_(), target.max().m_123343_());
        int ownMinX = Math.min(min.m_123341_(), max.m_123341_());
        int ownMaxX = Math.max(min.m_123341_(), max.m_123341_());
        int ownMinY = Math.min(min.m_123342_(), max.m_123342_());
        int ownMaxY = Math.max(min.m_123342_(), max.m_123342_());
        int ownMinZ = Math.min(min.m_123343_(), max.m_123343_());
        int ownMaxZ = Math.max(min.m_123343_(), max.m_123343_());

        // Example with an EAST target: target origin x is 100, target box x is 4 to 6, and own box
        // x is 0 to 2. Then originX = 100 + 6 + 1 - 0 = 107, so the own box starts at world x 107,
        // just past the target's last block at 106.
        switch (target.side()) {
            case EAST -> originX = targetOrigin.m_123341_() + targetMaxX + 1 - ownMinX;
            case WEST -> originX = targetOrigin.m_123341_() + targetMinX - 1 - ownMaxX;
            case SOUTH -> originZ = targetOrigin.m_123343_() + targetMaxZ + 1 - ownMinZ;
            case NORTH -> originZ = targetOrigin.m_123343_() + targetMinZ - 1 - ownMaxZ;
            case UP -> originY = targetOrigin.m_123342_() + targetMaxY + 1 - ownMinY;
            case DOWN -> originY = targetOrigin.m_123342_() + targetMinY - 1 - ownMaxY;
        }
        return new BlockPos(originX, originY, originZ);
    }
}
