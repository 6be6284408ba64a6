/*
 * Makes a thin carpet whose shape covers a 2 by 2 block area (32 by 32 pixels, 1.5 high) from its
 * own block toward +X and +Z. It can stay only while all four blocks beneath that area have sturdy
 * top faces. A neighbor update that finds support missing turns it into air.
 */
package com.nortevia.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public class WitchCarpetBlock extends IModeGeoBlock {
    public WitchCarpetBlock(BlockBehaviour.Properties properties) {
        // The shape goes past one block on X and Z to cover the +X, +Z and diagonal neighbors as
        // well.
        super(properties, m_49796_(0.0D, 0.0D, 0.0D, 32.0D, 1.5D, 32.0D));
    }

    @Override
    public boolean m_7898_(BlockState state, LevelReader level, BlockPos position) {
        // The four offsets (0,0), (1,0), (0,1) and (1,1), one block down, match the footprint; the
        // first unsturdy top face fails the check.
        for (int offsetX = 0; offsetX <= 1; offsetX++) {
            for (int offsetZ = 0; offsetZ <= 1; offsetZ++) {
                BlockPos support = position.m_7918_(offsetX, -1, offsetZ);
                if (!Block.m_49863_(level, support, Direction.UP)) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public BlockState m_7417_(BlockState state, Direction direction, BlockState neighborState,
                              LevelAccessor level, BlockPos position, BlockPos neighborPosition) {
        // `m_60710_` runs the support check above; on failure the carpet becomes air instead of
        // updating normally.
        if (!state.m_60710_(level, position)) {
            return Blocks.f_50016_.m_49966_();
        }
        return super.m_7417_(state, direction, neighborState, level,
                position, neighborPosition);
    }
}
