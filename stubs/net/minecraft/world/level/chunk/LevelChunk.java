// Stand-in for Minecraft 1.20.1: not the real LevelChunk; declares only what the mod uses.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
public class LevelChunk extends ChunkAccess {
    private final Level level;

    public LevelChunk(Level level, ChunkPos pos) {
        super(pos);
        this.level = level;
    }

    /** getLevel */
    public Level m_62953_() {
        return level;
    }

    private boolean unsaved;

    /** getBlockState: the level's block at this position */
    public net.minecraft.world.level.block.state.BlockState m_8055_(net.minecraft.core.BlockPos pos) {
        return level.m_8055_(pos);
    }

    /** setUnsaved */
    public void m_8092_(boolean unsaved) {
        this.unsaved = unsaved;
    }

    /** isUnsaved */
    public boolean m_6344_() {
        return unsaved;
    }

    /** getSections: one 16-high section a step of the level's height, bottom first */
    public LevelChunkSection[] m_7103_() {
        // New sections are made on each call and read live from the level; Minecraft returns
        // stored ones.
        int bottom = Math.floorDiv(level.m_141937_(), 16);
        int top = Math.floorDiv(level.m_151558_() - 1, 16);
        LevelChunkSection[] sections = new LevelChunkSection[Math.max(0, top - bottom + 1)];
        for (int i = 0; i < sections.length; i++) {
            sections[i] = new LevelChunkSection(level, m_7697_(), (bottom + i) * 16);
        }
        return sections;
    }
}
