// Stand-in for Minecraft 1.20.1: not the real LevelReader; only what the mod uses.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public interface LevelReader extends BlockGetter {
    /** isEmptyBlock */
    default boolean m_46859_(BlockPos pos) {
        return m_8055_(pos).m_60795_();
    }
}
