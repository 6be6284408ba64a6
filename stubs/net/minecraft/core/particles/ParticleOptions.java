// Stand-in for Minecraft 1.20.1: not the real ParticleOptions; declares only what the mod uses.
package net.minecraft.core.particles;

public interface ParticleOptions {
}
