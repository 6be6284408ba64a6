// Stand-in for Minecraft 1.20.1: not the real ParticleType; declares only what the mod uses.
package net.minecraft.core.particles;

/** A kind of particle whose options are of type T. */
public class ParticleType<T extends ParticleOptions> {
    private final String name;

    public ParticleType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
