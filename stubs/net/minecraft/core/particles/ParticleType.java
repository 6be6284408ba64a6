// Stand-in for Minecraft 1.20.1: not the real ParticleType; declares only what the mod uses.
package net.minecraft.core.particles;

/** A kind of particle, known by its vanilla name. The stand-in draws no particles. */
public class ParticleType<T extends ParticleOptions> {
    private final String name;

    public ParticleType(String name) {
        this.name = name;
    }

    /** The particle's vanilla name. */
    public String name() {
        return name;
    }

    @Override
    public String toString() {
        return "minecraft:" + name;
    }
}
