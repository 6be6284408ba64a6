// Stand-in for Minecraft 1.20.1: not the real LargeFireball; declares only what the mod uses.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class LargeFireball extends Projectile {
    public LargeFireball(EntityType<? extends LargeFireball> type, Level level) {
        super(type, level);
    }

    /** explosionPower */
    private int explosionPower = 1;
    /** The push added to the fireball's motion each tick, along the direction it was fired. */
    private net.minecraft.world.phys.Vec3 acceleration = net.minecraft.world.phys.Vec3.f_82478_;

    /** A fireball fired by its owner from the owner's position along (xPower, yPower, zPower). */
    public LargeFireball(Level level, net.minecraft.world.entity.LivingEntity owner, double xPower, double yPower, double zPower, int explosionPower) {
        this(EntityType.f_20463_, level);
        m_5602_(owner);
        net.minecraft.world.phys.Vec3 at = owner.m_20182_();
        m_6034_(at.f_82479_, at.f_82480_, at.f_82481_);
        double length = Math.sqrt(xPower * xPower + yPower * yPower + zPower * zPower);
        if (length != 0.0D) {
            acceleration = new net.minecraft.world.phys.Vec3(xPower / length * 0.1D, yPower / length * 0.1D, zPower / length * 0.1D);
        }
        this.explosionPower = explosionPower;
    }

}
