// Stand-in for Minecraft 1.20.1: not the real Camera; declares only what the mod uses.
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;

/** The view point a frame is drawn from. */
public class Camera {
    private Vec3 position = Vec3.f_82478_;

    /** getPosition */
    public Vec3 m_90583_() {
        return position;
    }

    /** Moves the camera (the stand-in's setter). */
    public void setPosition(Vec3 position) {
        this.position = position;
    }
}
