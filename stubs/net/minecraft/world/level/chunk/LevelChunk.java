// Stand-in for Minecraft 1.20.1: not the real LevelChunk; declares only what the mod uses.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.ChunkPos;
public class LevelChunk extends ChunkAccess {
    public LevelChunk() {
    }

    public LevelChunk(ChunkPos pos) {
        super(pos);
    }
}
