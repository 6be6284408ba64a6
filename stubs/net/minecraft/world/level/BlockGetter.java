// Stand-in for Minecraft 1.20.1: not the real BlockGetter; only what the mod uses.
package net.minecraft.world.level;

import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.core.BlockPos;

public interface BlockGetter {
    /** getBlockState */
    net.minecraft.world.level.block.state.BlockState m_8055_(net.minecraft.core.BlockPos pos);

    /** getBlockEntity */
    BlockEntity m_7702_(BlockPos pos);

    /** getFluidState */
    net.minecraft.world.level.material.FluidState m_6425_(net.minecraft.core.BlockPos pos);
}
