// Stand-in for Minecraft 1.20.1: not the real WalkAnimationState; declares only what the mod uses.
package net.minecraft.world.entity;

/** How fast a living entity's legs swing, and how far they have swung. */
public class WalkAnimationState {
    private float speed;
    private float position;

    /** setSpeed */
    public void m_267771_(float value) {
        speed = value;
    }

    /** update: eases toward a target speed and advances the swing */
    public void m_267566_(float target, float factor) {
        speed += (target - speed) * factor;
        position += speed;
    }

    /** speed */
    public float m_267731_() {
        return speed;
    }

    /** position */
    public float m_267756_() {
        return position;
    }
}
