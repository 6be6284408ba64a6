// Stand-in for Minecraft 1.20.1: not the real ChunkAccess; only what the mod uses.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.ChunkPos;

/** A 16 x 16 column of a level. */
public abstract class ChunkAccess {
    private final ChunkPos pos;

    protected ChunkAccess() {
        this(new ChunkPos(0, 0));
    }

    protected ChunkAccess(ChunkPos pos) {
        this.pos = pos;
    }

    /** getPos */
    public ChunkPos m_7697_() {
        return pos;
    }
}
