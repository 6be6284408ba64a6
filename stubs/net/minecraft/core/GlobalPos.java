// Stand-in for Minecraft 1.20.1: not the real GlobalPos; declares only what the mod uses.
package net.minecraft.core;

import net.minecraft.world.level.Level;
import net.minecraft.resources.ResourceKey;
/**
 * Without equals or hashCode, two equal positions differ here; Minecraft's compare dimension and
 * position.
 */
public final class GlobalPos {
    private final ResourceKey<Level> dimension;
    private final BlockPos pos;

    private GlobalPos(ResourceKey<Level> dimension, BlockPos pos) {
        this.dimension = dimension;
        this.pos = pos;
    }

    /** of */
    public static GlobalPos m_122643_(ResourceKey<Level> dimension, BlockPos pos) {
        return new GlobalPos(dimension, pos.m_7949_());
    }

    /** dimension */
    public ResourceKey<Level> m_122640_() {
        return dimension;
    }

    /** pos */
    public BlockPos m_122646_() {
        return pos;
    }
}
