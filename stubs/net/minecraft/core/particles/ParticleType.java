// Stand-in for Minecraft 1.20.1: not the real ParticleType; only what the mod uses.
package net.minecraft.core.particles;

/** A kind of particle; the stand-in draws none. */
public class ParticleType<T extends ParticleOptions> {
    private final String name;

    public ParticleType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }

    /** The particle's vanilla name. */
    public String name() {
        return name;
    }
}
