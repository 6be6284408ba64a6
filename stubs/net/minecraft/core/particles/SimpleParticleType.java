// Stand-in for Minecraft 1.20.1: not the real SimpleParticleType; declares only what the mod uses.
package net.minecraft.core.particles;

/** A particle with no options; particles do nothing in the stand-in. */
public class SimpleParticleType implements ParticleOptions {
    private final String name;

    public SimpleParticleType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
