// Stand-in for Minecraft 1.20.1: not the real WorldBorder; only what the mod uses.
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;

/** The edge of a level: the default border, 29,999,984 blocks out from the centre. */
public class WorldBorder {
    private double size = 5.9999968E7;

    /** isWithinBounds */
    public boolean m_61937_(BlockPos pos) {
        double half = size / 2.0;
        return pos.m_123341_() + 1 > centerX - half && pos.m_123341_() < centerX + half
                && pos.m_123343_() + 1 > centerZ - half && pos.m_123343_() < centerZ + half;
    }

    private double centerX;

    private double centerZ;

    /** setCenter */
    public void m_61949_(double x, double z) {
        centerX = x;
        centerZ = z;
    }

    /** setSize */
    public void m_61917_(double size) {
        this.size = size;
    }

    /** getSize */
    public double m_61959_() {
        return size;
    }
}
