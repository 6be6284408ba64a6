/*
 * Defines a thrown projectile that trails particles and explodes when it hits something. When
 * m_5776_() is true it spawns two particles at its position each tick. When that check is false
 * and it hits, it makes an explosion of power 2.2 and removes itself. After 100 ticks it removes
 * itself whatever happens.
 */
package com.nortevia.entity;

import com.nortevia.registry.ModEntities;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;

import org.joml.Vector3f;

public class EnergyBoltEntity extends ThrowableItemProjectile {
    /**
     * Purple dust colour as RGB fractions, drawn at scale 1.3.
     */
    private static final DustParticleOptions PURPLE = new DustParticleOptions(new Vector3f(0.55F, 0.08F, 0.9F), 1.3F);

    public EnergyBoltEntity(EntityType<? extends EnergyBoltEntity> type, Level level) {
        super(type, level);
    }

    public EnergyBoltEntity(Level level, LivingEntity owner) {
        super(ModEntities.ENERGY_BOLT.get(), owner, level);
    }

    @Override
    protected Item m_7881_() {
        return Items.f_151049_;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (this.m_9236_().m_5776_()) {
            this.m_9236_().m_7106_(PURPLE, this.m_20185_(), this.m_20186_(), this.m_20189_(), 0.0D, 0.0D, 0.0D);
            this.m_9236_().m_7106_(ParticleTypes.f_123771_, this.m_20185_(), this.m_20186_(), this.m_20189_(), 0.0D, 0.0D, 0.0D);
        }
        // Acts as a lifetime cap, so a bolt that never hits is removed after 100 ticks.
        if (this.f_19797_ > 100) this.m_146870_();
    }

    @Override
    protected void m_6532_(HitResult result) {
        super.m_6532_(result);
        if (!this.m_9236_().m_5776_()) {
            // ExplosionInteraction.NONE means the blast breaks no blocks.
            this.m_9236_().m_254849_(this, this.m_20185_(), this.m_20186_(), this.m_20189_(), 2.2F,
                    Level.ExplosionInteraction.NONE);
            this.m_146870_();
        }
    }
}
