// Stand-in for Minecraft 1.20.1: not the real Path; declares only what the mod uses.
package net.minecraft.world.level.pathfinder;

import net.minecraft.core.BlockPos;

/** A path: in the stand-in, just its end point. */
public class Path {
    private final double x;
    private final double y;
    private final double z;

    public Path(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** getTarget */
    public BlockPos target() {
        return BlockPos.m_274561_(x, y, z);
    }

    /** The exact x of the end point. */
    public double targetX() {
        return x;
    }

    /** The exact z of the end point. */
    public double targetZ() {
        return z;
    }

    /** The exact height of the end point. */
    public double targetY() {
        return y;
    }

    /** getTarget */
    public BlockPos m_77406_() {
        return target();
    }

    /** canReach */
    public boolean m_77403_() {
        // Always true here, unlike Minecraft, which checks reachability.
        return true;
    }
}
