// Stand-in for Minecraft 1.20.1: not the real LookControl; declares only what the mod uses.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

/** Turns a mob's head (and the stand-in's single rotation) toward a point. */
public class LookControl {
    protected final Mob f_24937_;
    protected double f_24941_;
    protected double f_24942_;
    protected double f_24943_;
    private boolean lookAtCooldown;

    public LookControl(Mob mob) {
        this.f_24937_ = mob;
    }

    /** setLookAt a point */
    public void m_24946_(double x, double y, double z) {
        f_24941_ = x;
        f_24942_ = y;
        f_24943_ = z;
        // Never cleared here; Minecraft counts this down over two ticks.
        lookAtCooldown = true;
        double dx = x - f_24937_.m_20185_();
        double dy = y - f_24937_.m_20188_();
        double dz = z - f_24937_.m_20189_();
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        if (horizontal > 1.0E-5 || Math.abs(dy) > 1.0E-5) {
            float yaw = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0);
            f_24937_.m_5616_(yaw);
            f_24937_.m_146926_((float) -Math.toDegrees(Math.atan2(dy, horizontal)));
        }
    }

    /** setLookAt an entity's eyes */
    public void m_24960_(Entity entity, float maxYaw, float maxPitch) {
        // Turn limits are ignored here; Minecraft turns gradually within them.
        m_24946_(entity.m_20185_(), entity.m_20188_(), entity.m_20189_());
    }

    /** setLookAt a point with turn limits */
    public void m_24950_(double x, double y, double z, float maxYaw, float maxPitch) {
        m_24946_(x, y, z);
    }

    /** isLookingAtTarget */
    public boolean m_186069_() {
        return lookAtCooldown;
    }

    /** getWantedX */
    public double m_24969_() {
        return f_24941_;
    }

    /** getWantedY */
    public double m_24970_() {
        return f_24942_;
    }

    /** getWantedZ */
    public double m_24971_() {
        return f_24943_;
    }
}
