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

    /**
     * tick: a hit found on the step along its motion (the first block, or an entity nearer) goes
     * through ProjectileImpactEvent; unless that ends it, it moves by its motion, which its
     * acceleration adds to.
     */
    @Override
    public void m_8119_() {
        if (m_9236_() != null && !m_9236_().m_5776_()) {
            net.minecraft.world.phys.Vec3 from = m_20182_();
            net.minecraft.world.phys.Vec3 to = from.m_82549_(m_20184_());
            net.minecraft.world.phys.HitResult hit = m_9236_().m_45547_(new net.minecraft.world.level.ClipContext(from, to,
                    net.minecraft.world.level.ClipContext.Block.COLLIDER, net.minecraft.world.level.ClipContext.Fluid.NONE, this));
            if (hit.m_6662_() != net.minecraft.world.phys.HitResult.Type.MISS) {
                to = hit.m_82450_();
            }
            net.minecraft.world.phys.EntityHitResult entityHit = ProjectileUtil.m_37287_(this, from, to,
                    m_20191_().m_82369_(m_20184_()).m_82400_(1.0D), this::m_5603_, Double.MAX_VALUE);
            if (entityHit != null) {
                hit = entityHit;
            }
            if (hit.m_6662_() != net.minecraft.world.phys.HitResult.Type.MISS) {
                hitInFlight(hit);
                if (m_213877_()) {
                    return;
                }
            }
        }
        super.m_8119_();
        // There is no drag here. Minecraft scales the motion by 0.95 each tick, or by 0.8 in
        // water.
        m_20256_(m_20184_().m_82549_(acceleration));
    }

    /** onHitEntity: the struck entity takes the fireball's damage, its owner the cause */
    @Override
    protected void m_5790_(net.minecraft.world.phys.EntityHitResult result) {
        result.m_82443_().m_6469_(m_269291_().fireball(this, m_19749_()), 6.0F);
    }

    /** onHit: then it explodes with its power where it is, and is removed */
    @Override
    protected void m_6532_(net.minecraft.world.phys.HitResult result) {
        super.m_6532_(result);
        // No fire argument is passed here. Minecraft lights fires when mob griefing allows it.
        m_9236_().m_254849_(this, m_20185_(), m_20186_(), m_20189_(), explosionPower, Level.ExplosionInteraction.MOB);
        m_146870_();
    }
}
