// Stand-in for Minecraft 1.20.1: not the real DustParticleOptions; declares only what the mod uses.
package net.minecraft.core.particles;

import org.joml.Vector3f;

/** Coloured dust: an RGB colour (0..1 each) and a scale. */
public class DustParticleOptions implements ParticleOptions {
    private final Vector3f color;
    private final float scale;

    public DustParticleOptions(Vector3f color, float scale) {
        this.color = new Vector3f(color);
        this.scale = scale;
    }

    /** getColor */
    public Vector3f m_252837_() {
        return new Vector3f(color);
    }

    /** getScale */
    public float m_175813_() {
        return scale;
    }
}
