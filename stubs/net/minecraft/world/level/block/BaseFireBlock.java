// Stand-in for Minecraft 1.20.1: not the real BaseFireBlock; declares only what the mod uses.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public abstract class BaseFireBlock extends Block {
    public BaseFireBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /** getState: soul fire over soul sand or soul soil (the soul fire base blocks), else fire. */
    public static BlockState m_49245_(BlockGetter level, BlockPos pos) {
        BlockState below = level.m_8055_(pos.m_7495_());
        // Plain fire keeps its default state here; vanilla sets its side faces from neighbours.
        return below.m_60713_(Blocks.f_50135_) || below.m_60713_(Blocks.f_50136_)
                ? Blocks.f_50084_.m_49966_()
                : Blocks.f_50083_.m_49966_();
    }
}
