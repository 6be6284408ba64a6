// Stand-in for Minecraft 1.20.1: not the real BlockParticleOption; declares only what the mod uses.
package net.minecraft.core.particles;

public class BlockParticleOption implements ParticleOptions {
}
