// Stand-in for Minecraft 1.20.1: not the real ServerChunkCache; declares only what the mod uses.
package net.minecraft.server.level;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

/** A level's chunks: the stand-in makes each on first ask and keeps it. */
public class ServerChunkCache {
    private final ServerLevel level;
    private final Map<Long, LevelChunk> chunks = new HashMap<>();

    public ServerChunkCache(ServerLevel level) {
        this.level = level;
    }

    /** getChunkNow */
    public LevelChunk m_7131_(int chunkX, int chunkZ) {
        // Never null, unlike the game's, for unloaded chunks.
        return chunks.computeIfAbsent(ChunkPos.m_45589_(chunkX, chunkZ), k -> new LevelChunk(level, new ChunkPos(chunkX, chunkZ)));
    }

    /** hasChunk: every chunk is in reach on the stand-in */
    public boolean hasChunk(int chunkX, int chunkZ) {
        return true;
    }
}
