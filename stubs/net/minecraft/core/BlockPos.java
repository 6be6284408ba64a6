// Stand-in for Minecraft 1.20.1: not the real BlockPos; only what the mod uses.
package net.minecraft.core;

import net.minecraft.world.phys.Vec3;
import java.util.stream.Stream;
import java.util.List;
import java.util.ArrayList;
/** A block's position. */
public class BlockPos extends Vec3i {
    /** ZERO */
    public static final BlockPos f_121853_ = new BlockPos(0, 0, 0);

    public BlockPos(int x, int y, int z) {
        super(x, y, z);
    }

    /** asLong: 26 bits of x, 26 of z, 12 of y */
    public long m_121878_() {
        return ((long) m_123341_() & 0x3FFFFFFL) << 38 | ((long) m_123343_() & 0x3FFFFFFL) << 12 | (long) m_123342_() & 0xFFFL;
    }

    /** of(long) */
    public static BlockPos m_122022_(long packed) {
        return new BlockPos((int) (packed >> 38), (int) (packed << 52 >> 52), (int) (packed << 26 >> 38));
    }

    /** containing: the block holding a point */
    public static BlockPos m_274561_(double x, double y, double z) {
        return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    /** offset */
    public BlockPos m_7918_(int dx, int dy, int dz) {
        return dx == 0 && dy == 0 && dz == 0 ? this : new BlockPos(m_123341_() + dx, m_123342_() + dy, m_123343_() + dz);
    }

    /** above */
    public BlockPos m_7494_() {
        return m_7918_(0, 1, 0);
    }

    /** below */
    public BlockPos m_7495_() {
        return m_7918_(0, -1, 0);
    }

    /** immutable */
    public BlockPos m_7949_() {
        return this;
    }

    /** betweenClosed: every position of the box between two corners, in x, then z... order (y outermost) */
    public static Iterable<BlockPos> m_121940_(BlockPos first, BlockPos second) {
        return betweenList(first, second);
    }

    /** betweenClosedStream */
    public static Stream<BlockPos> m_121990_(BlockPos first, BlockPos second) {
        return betweenList(first, second).stream();
    }

    /**
     * Each position here is a new object in a prebuilt list, unlike Minecraft's betweenClosed
     * forms, which hand out one mutable position, move it each step and loop x, then y, with z
     * outermost, so callers here see a different visiting order.
     */
    private static List<BlockPos> betweenList(BlockPos first, BlockPos second) {
        int minX = Math.min(first.m_123341_(), second.m_123341_());
        int minY = Math.min(first.m_123342_(), second.m_123342_());
        int minZ = Math.min(first.m_123343_(), second.m_123343_());
        int maxX = Math.max(first.m_123341_(), second.m_123341_());
        int maxY = Math.max(first.m_123342_(), second.m_123342_());
        int maxZ = Math.max(first.m_123343_(), second.m_123343_());
        List<BlockPos> positions = new ArrayList<>();
        for (int y = minY; y <= maxY; y++) {
            for (int z = minZ; z <= maxZ; z++) {
                for (int x = minX; x <= maxX; x++) {
                    positions.add(new BlockPos(x, y, z));
                }
            }
        }
        return positions;
    }

    /** above(n) */
    public BlockPos m_6630_(int distance) {
        return m_7918_(0, distance, 0);
    }

    /** below(n) */
    public BlockPos m_6625_(int distance) {
        return m_7918_(0, -distance, 0);
    }

    /** relative(direction) */
    public BlockPos m_121945_(Direction direction) {
        return m_7918_(direction.m_122429_(), direction.m_122430_(), direction.m_122431_());
    }

    /** relative(direction, distance) */
    public BlockPos m_5484_(Direction direction, int distance) {
        return m_7918_(direction.m_122429_() * distance, direction.m_122430_() * distance, direction.m_122431_() * distance);
    }

    /** offset(Vec3i) */
    public BlockPos m_121955_(Vec3i other) {
        return m_7918_(other.m_123341_(), other.m_123342_(), other.m_123343_());
    }

    /** subtract */
    public BlockPos m_121996_(Vec3i other) {
        return m_7918_(-other.m_123341_(), -other.m_123342_(), -other.m_123343_());
    }

    /** containing(Vec3) */
    public static BlockPos m_274446_(Vec3 point) {
        return m_274561_(point.f_82479_, point.f_82480_, point.f_82481_);
    }

    /** north */
    public BlockPos m_122012_() {
        return m_7918_(0, 0, -1);
    }

    /** south */
    public BlockPos m_122019_() {
        return m_7918_(0, 0, 1);
    }

    /** west */
    public BlockPos m_122024_() {
        return m_7918_(-1, 0, 0);
    }

    /** east */
    public BlockPos m_122029_() {
        return m_7918_(1, 0, 0);
    }

    /** A position that can be moved in place; immutable() gives a fixed copy. */
    public static class MutableBlockPos extends BlockPos {
        private int mx;
        private int my;
        private int mz;

        public MutableBlockPos() {
            this(0, 0, 0);
        }

        public MutableBlockPos(int x, int y, int z) {
            super(0, 0, 0);
            this.mx = x;
            this.my = y;
            this.mz = z;
        }

        @Override
        public int m_123341_() {
            return mx;
        }

        @Override
        public int m_123342_() {
            return my;
        }

        @Override
        public int m_123343_() {
            return mz;
        }

        /** set */
        public MutableBlockPos m_122178_(int x, int y, int z) {
            this.mx = x;
            this.my = y;
            this.mz = z;
            return this;
        }

        @Override
        public BlockPos m_7918_(int dx, int dy, int dz) {
            return new BlockPos(mx + dx, my + dy, mz + dz);
        }

        @Override
        public BlockPos m_7949_() {
            return new BlockPos(mx, my, mz);
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof Vec3i v && v.m_123341_() == mx && v.m_123342_() == my && v.m_123343_() == mz;
        }

        @Override
        public int hashCode() {
            return (my + mz * 31) * 31 + mx;
        }

        public MutableBlockPos(double x, double y, double z) {
            this((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
        }

        /** set */
        public MutableBlockPos m_122190_(Vec3i pos) {
            return m_122178_(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
        }

        /** setWithOffset */
        public MutableBlockPos m_122154_(Vec3i pos, int dx, int dy, int dz) {
            return m_122178_(pos.m_123341_() + dx, pos.m_123342_() + dy, pos.m_123343_() + dz);
        }

        /** move */
        public MutableBlockPos m_122173_(Direction direction) {
            return m_122175_(direction, 1);
        }

        /** move, n steps */
        public MutableBlockPos m_122175_(Direction direction, int n) {
            return m_122178_(mx + direction.m_122429_() * n, my + direction.m_122430_() * n, mz + direction.m_122431_() * n);
        }

        /** move */
        public MutableBlockPos m_122184_(int dx, int dy, int dz) {
            return m_122178_(mx + dx, my + dy, mz + dz);
        }

        /** setX */
        public MutableBlockPos m_142451_(int x) {
            mx = x;
            return this;
        }

        /** setY */
        public MutableBlockPos m_142448_(int y) {
            my = y;
            return this;
        }

        /** setZ */
        public MutableBlockPos m_142443_(int z) {
            mz = z;
            return this;
        }
    }

    /** Equal when the coordinates are, whatever the kind (a mutable position compares by its current value). */
    @Override
    public boolean equals(Object other) {
        return other instanceof Vec3i v && v.m_123341_() == m_123341_() && v.m_123342_() == m_123342_() && v.m_123343_() == m_123343_();
    }

    @Override
    public int hashCode() {
        return (m_123342_() + m_123343_() * 31) * 31 + m_123341_();
    }

    /** distSqr */
    @Override
    public double m_123331_(Vec3i other) {
        double dx = m_123341_() - other.m_123341_();
        double dy = m_123342_() - other.m_123342_();
        double dz = m_123343_() - other.m_123343_();
        return dx * dx + dy * dy + dz * dz;
    }

    public int getX() {
        return m_123341_();
    }

    public int getY() {
        return m_123342_();
    }

    public int getZ() {
        return m_123343_();
    }

    public BlockPos above() {
        return m_7494_();
    }

    public BlockPos below() {
        return m_7495_();
    }

    public BlockPos offset(int dx, int dy, int dz) {
        return m_7918_(dx, dy, dz);
    }

    public BlockPos immutable() {
        return m_7949_();
    }

    public long asLong() {
        return m_121878_();
    }

    /** toShortString */
    public String m_123344_() {
        return m_123341_() + ", " + m_123342_() + ", " + m_123343_();
    }

    /** mutable */
    public MutableBlockPos m_122032_() {
        return new MutableBlockPos(m_123341_(), m_123342_(), m_123343_());
    }

    @Override
    public String toString() {
        return "BlockPos{x=" + m_123341_() + ", y=" + m_123342_() + ", z=" + m_123343_() + "}";
    }

    /** betweenClosed, by coordinates */
    public static Iterable<BlockPos> m_121976_(int x1, int y1, int z1, int x2, int y2, int z2) {
        // Loops in Minecraft's order (x, then y, then z outermost), but unlike Minecraft, which
        // moves and returns one mutable position each step, it makes a new position every step.
        return () -> new java.util.Iterator<>() {
            private int x = x1;
            private int y = y1;
            private int z = z1;
            private boolean done = x1 > x2 || y1 > y2 || z1 > z2;

            @Override
            public boolean hasNext() {
                return !done;
            }

            @Override
            public BlockPos next() {
                if (done) {
                    throw new java.util.NoSuchElementException();
                }
                BlockPos pos = new BlockPos(x, y, z);
                if (++x > x2) {
                    x = x1;
                    if (++y > y2) {
                        y = y1;
                        if (++z > z2) {
                            done = true;
                        }
                    }
                }
                return pos;
            }
        };
    }

    /** betweenClosed (Mojang name) */
    public static Iterable<BlockPos> betweenClosed(BlockPos a, BlockPos b) {
        return m_121940_(a, b);
    }
}
