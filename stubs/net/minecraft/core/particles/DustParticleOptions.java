// Stand-in for Minecraft 1.20.1: not the real DustParticleOptions; declares only what the mod uses.
package net.minecraft.core.particles;

import org.joml.Vector3f;
public class DustParticleOptions implements ParticleOptions {
    private final Vector3f color;
    private final float scale;

    public DustParticleOptions() {
        this(new Vector3f(1.0F, 1.0F, 1.0F), 1.0F);
    }

    public DustParticleOptions(Vector3f color, float scale) {
        this.color = color;
        // Scale is stored unclamped; Minecraft clamps it to 0.01–4.
        this.scale = scale;
    }

    /** getColor */
    public Vector3f m_252837_() {
        return color;
    }

    /** getScale */
    public float m_175815_() {
        return scale;
    }

    /** getScale */
    public float m_175813_() {
        return scale;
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
