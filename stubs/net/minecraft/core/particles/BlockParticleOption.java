// Stand-in for Minecraft 1.20.1: not the real BlockParticleOption; declares only what the mod uses.
package net.minecraft.core.particles;

import net.minecraft.world.level.block.state.BlockState;

/** Particles showing a block (breaking, falling dust); particles do nothing in the stand-in. */
public class BlockParticleOption implements ParticleOptions {
    private final ParticleOptions type;
    private final BlockState state;

    public BlockParticleOption(ParticleOptions type, BlockState state) {
        this.type = type;
        this.state = state;
    }

    /** The block shown. */
    public BlockState state() {
        return state;
    }
}
