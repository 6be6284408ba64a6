// Stand-in for Minecraft 1.20.1: not the real LevelReader; only what the mod uses.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public interface LevelReader extends BlockGetter {
    /** isEmptyBlock */
    default boolean m_46859_(BlockPos pos) {
        return m_8055_(pos).m_60795_();
    }

    /** getBiome: a level without its own biome map is plains everywhere */
    default net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome> m_204166_(BlockPos pos) {
        return net.minecraft.world.level.biome.Biomes.holder(net.minecraft.world.level.biome.Biomes.f_48202_);
    }
}
