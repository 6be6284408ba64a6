// Stand-in for Minecraft 1.20.1: not the real WitherSkull; declares only what the mod uses.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class WitherSkull extends Projectile {
    public WitherSkull(EntityType<? extends WitherSkull> type, Level level) {
        super(type, level);
    }

    /** A skull fired by its owner from the owner's position, flying (xPower, yPower, zPower) each tick. */
    public WitherSkull(Level level, LivingEntity owner, double xPower, double yPower, double zPower) {
        this(EntityType.f_20498_, level);
        m_5602_(owner);
        net.minecraft.world.phys.Vec3 at = owner.m_20182_();
        m_6034_(at.f_82479_, at.f_82480_, at.f_82481_);
        // Minecraft normalizes this to a push of 0.1 per tick.
        m_20256_(new net.minecraft.world.phys.Vec3(xPower, yPower, zPower));
    }
}
