// Stand-in for Minecraft 1.20.1: not the real EntityBlock; declares only what the mod uses.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.core.BlockPos;
public interface EntityBlock {
    /** newBlockEntity: made when the block is placed; null for none */
    BlockEntity m_142194_(BlockPos pos, BlockState state);
}
