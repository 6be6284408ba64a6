// Stand-in for Minecraft 1.20.1: not the real LevelAccessor; only what the mod uses.
package net.minecraft.world.level;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.entity.Entity;
import net.minecraft.core.BlockPos;

public interface LevelAccessor extends LevelReader {
    /** setBlock: flags as the host's (1 neighbours, 2 clients, ...); true when the state changed */
    boolean m_7731_(net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState state, int flags);

    /** removeBlock */
    boolean m_7471_(net.minecraft.core.BlockPos pos, boolean isMoving);

    /** destroyBlock */
    boolean m_46953_(BlockPos pos, boolean dropBlock, Entity breaker);

    /** destroyBlock */
    boolean m_46961_(net.minecraft.core.BlockPos pos, boolean dropBlock);
}
