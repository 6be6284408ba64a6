// Stand-in for Minecraft 1.20.1: not the real ChunkPos; declares only what the mod uses.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
public class ChunkPos {
    /** x */
    public final int f_45578_;
    /** z */
    public final int f_45579_;

    public ChunkPos(int x, int z) {
        this.f_45578_ = x;
        this.f_45579_ = z;
    }

    public ChunkPos(BlockPos pos) {
        this(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
    }

    /** getMinBlockX */
    public int m_45604_() {
        return f_45578_ << 4;
    }

    /** getMinBlockZ */
    public int m_45605_() {
        return f_45579_ << 4;
    }

    /** getMaxBlockX */
    public int m_45608_() {
        return (f_45578_ << 4) + 15;
    }

    /** getMaxBlockZ */
    public int m_45609_() {
        return (f_45579_ << 4) + 15;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ChunkPos c && c.f_45578_ == f_45578_ && c.f_45579_ == f_45579_;
    }

    @Override
    public int hashCode() {
        // Minecraft hashes a chunk with its own formula, not Long.hashCode, so hash-ordered sets
        // of chunks iterate in another order.
        return Long.hashCode(m_45588_());
    }

    @Override
    public String toString() {
        return "[" + f_45578_ + ", " + f_45579_ + "]";
    }

    /** The chunk of a packed long. */
    public ChunkPos(long packed) {
        this((int) packed, (int) (packed >> 32));
    }

    /** asLong */
    public static long m_45589_(int x, int z) {
        return (long) x & 4294967295L | ((long) z & 4294967295L) << 32;
    }

    /** toLong */
    public long m_45588_() {
        return m_45589_(f_45578_, f_45579_);
    }

    /** getWorldPosition: the chunk's lowest corner at y 0 */
    public BlockPos m_45615_() {
        return new BlockPos(m_45604_(), 0, m_45605_());
    }
}
