// Stand-in for Minecraft 1.20.1: not the real WorldBorder; only what the mod uses.
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;

/** The edge of a level: the default border, 29,999,984 blocks out from the centre. */
public class WorldBorder {
    private final double size = 59999968.0D;

    /** isWithinBounds */
    public boolean m_61937_(BlockPos pos) {
        double half = size / 2.0D;
        return pos.m_123341_() + 1 > -half && pos.m_123341_() < half && pos.m_123343_() + 1 > -half && pos.m_123343_() < half;
    }
}
