// Stand-in for Minecraft 1.20.1: not the real LevelChunkSection; declares only what the mod uses.
package net.minecraft.world.level.chunk;

/** A 16 x 16 x 16 part of a chunk, read from its level's blocks. */
public class LevelChunkSection {
    private final net.minecraft.world.level.Level level;
    private final net.minecraft.world.level.ChunkPos chunkPos;
    private final int bottomY;

    public LevelChunkSection(net.minecraft.world.level.Level level, net.minecraft.world.level.ChunkPos chunkPos, int bottomY) {
        this.level = level;
        this.chunkPos = chunkPos;
        this.bottomY = bottomY;
    }

    /** hasOnlyAir: no block other than air stands in the section */
    public boolean m_188008_() {
        // Scans every block in the level; Minecraft keeps a count instead.
        for (java.util.Map.Entry<net.minecraft.core.BlockPos, net.minecraft.world.level.block.state.BlockState> entry : level.allBlockStates().entrySet()) {
            net.minecraft.core.BlockPos pos = entry.getKey();
            if ((pos.m_123341_() >> 4) == chunkPos.f_45578_ && (pos.m_123343_() >> 4) == chunkPos.f_45579_
                    && pos.m_123342_() >= bottomY && pos.m_123342_() < bottomY + 16 && !entry.getValue().m_60795_()) {
                return false;
            }
        }
        return true;
    }
}
