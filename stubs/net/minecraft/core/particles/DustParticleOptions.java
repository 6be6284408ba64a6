// Stand-in for Minecraft 1.20.1: not the real DustParticleOptions; declares only what the mod uses.
package net.minecraft.core.particles;

import org.joml.Vector3f;

/** Coloured dust of a size; particles do nothing in the stand-in. */
public class DustParticleOptions implements ParticleOptions {
    private final Vector3f color;
    private final float scale;

    public DustParticleOptions(Vector3f color, float scale) {
        this.color = color;
        this.scale = scale;
    }

    /** The colour. */
    public Vector3f color() {
        return color;
    }

    /** The size. */
    public float scale() {
        return scale;
    }
}
