// Stand-in for Minecraft 1.20.1: not the real BlockParticleOption; declares only what the mod uses.
package net.minecraft.core.particles;

import net.minecraft.world.level.block.state.BlockState;
public class BlockParticleOption implements ParticleOptions {
    private final ParticleType<BlockParticleOption> type;
    private final BlockState state;

    public BlockParticleOption(ParticleType<BlockParticleOption> type, BlockState state) {
        this.type = type;
        this.state = state;
    }

    /** getState */
    public BlockState m_123800_() {
        return state;
    }

    /** getState */
    public BlockState m_123642_() {
        return state;
    }

    /** The block shown. */
    public BlockState state() {
        return state;
    }
}
