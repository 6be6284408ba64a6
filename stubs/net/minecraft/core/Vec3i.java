// Stand-in for Minecraft 1.20.1: not the real Vec3i; only what the mod uses.
package net.minecraft.core;

/** Three int coordinates; immutable. */
public class Vec3i implements Comparable<Vec3i> {
    /**
     * These fields are final in this stub, while vanilla Vec3i lets subclasses such as its mutable
     * block position change them.
     */
    private final int x;
    private final int y;
    private final int z;

    public Vec3i(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** getX */
    public int m_123341_() {
        return x;
    }

    /** getY */
    public int m_123342_() {
        return y;
    }

    /** getZ */
    public int m_123343_() {
        return z;
    }

    /** distSqr */
    public double m_123331_(Vec3i other) {
        double dx = x - other.x;
        double dy = y - other.y;
        double dz = z - other.z;
        return dx * dx + dy * dy + dz * dz;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Vec3i v && v.x == x && v.y == y && v.z == z;
    }

    @Override
    public int hashCode() {
        return (y + z * 31) * 31 + x;
    }

    @Override
    public int compareTo(Vec3i other) {
        return y != other.y ? Integer.compare(y, other.y) : z != other.z ? Integer.compare(z, other.z) : Integer.compare(x, other.x);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{x=" + x + ", y=" + y + ", z=" + z + "}";
    }

    /** toShortString */
    public String m_123344_() {
        return x + ", " + y + ", " + z;
    }

    /** closerToCenterThan: the block centre lies within the distance of the point. */
    public boolean m_203195_(net.minecraft.world.phys.Vec3 point, double distance) {
        double dx = m_123341_() + 0.5D - point.f_82479_;
        double dy = m_123342_() + 0.5D - point.f_82480_;
        double dz = m_123343_() + 0.5D - point.f_82481_;
        return dx * dx + dy * dy + dz * dz < distance * distance;
    }
}
