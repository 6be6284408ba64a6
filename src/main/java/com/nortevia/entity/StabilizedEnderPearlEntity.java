/*
 * A thrown projectile that carries its owner to a point. Built with a target, it re-aims its
 * motion straight at that target each tick on the side where m_9236_().m_5776_() is false. Once
 * within SPEED or past MAX_LIFETIME_TICKS, it calls teleportOwner and removes itself through
 * m_146870_(). Built without a target, it flies under super.m_8119_() and relies on m_6532_ to
 * move the owner to the hit point. target and hitFace are written by m_7380_ and read back by
 * m_7378_, so a reloaded pearl resumes homing.
 */
package com.nortevia.entity;

import com.nortevia.registry.ModEntities;
import com.nortevia.registry.ModItems;

import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class StabilizedEnderPearlEntity extends ThrowableItemProjectile {
    /**
     * Serves both as the per-tick speed and as the arrival radius: a pearl 10 away moves at 3.25,
     * while one 2 away teleports at once.
     */
    public static final double SPEED = 3.25D;

    /**
     * Compared with f_19797_; once it reaches 120 the owner is sent to target even though the
     * pearl has not arrived.
     */
    private static final int MAX_LIFETIME_TICKS = 120;
    /**
     * Tag keys shared by m_7380_ and m_7378_.
     */
    private static final String TARGET_X = "TargetX";
    private static final String TARGET_Y = "TargetY";
    private static final String TARGET_Z = "TargetZ";
    private static final String HIT_FACE = "HitFace";

    /**
     * Null for pearls from the (type, level) constructor, or ones loaded without all three target
     * keys; m_8119_ then skips homing.
     */
    private Vec3 target;
    /**
     * Never null: this default, the constructor and m_7378_ all fall back to UP, which m_7380_
     * relies on when it calls m_122433_().
     */
    private Direction hitFace = Direction.UP;

    /**
     * Leaves target null, so such a pearl moves the owner only through m_6532_.
     */
    public StabilizedEnderPearlEntity(EntityType<? extends StabilizedEnderPearlEntity> type, Level level) {
        super(type, level);
        m_20242_(true);
    }

    public StabilizedEnderPearlEntity(Level level, LivingEntity owner, Vec3 target, Direction hitFace) {
        super(ModEntities.STABILIZED_ENDER_PEARL.get(), owner, level);
        this.target = target;
        this.hitFace = hitFace == null ? Direction.UP : hitFace;
        m_20242_(true);
    }

    @Override
    protected Item m_7881_() {
        return ModItems.STABILIZED_ENDER_PEARL.get();
    }

    @Override
    public void m_8119_() {
        m_20242_(true);

        // Home in on the target; teleport once close enough or when the lifetime runs out
        if (!m_9236_().m_5776_() && target != null) {
            Vec3 toTarget = target.m_82546_(m_20182_());
            double distance = toTarget.m_82553_();
            // At distance 2.0 against SPEED 3.25 the owner is moved now; the return skips
            // super.m_8119_(), so the removed pearl gets no further update.
            if (distance <= SPEED || f_19797_ >= MAX_LIFETIME_TICKS) {
                teleportOwner(target, hitFace);
                m_146870_();
                return;
            }
            // Since distance exceeds SPEED here, Math.min always yields SPEED as the factor handed
            // to m_82490_.
            m_20256_(toTarget.m_82541_().m_82490_(Math.min(SPEED, distance)));
        }

        super.m_8119_();
        // Set again after super.m_8119_(), as in both constructors and m_7378_, whatever the
        // parent update did.
        m_20242_(true);
        if (m_9236_().m_5776_()) {
            // Trail only on the client branch; a random value of 0.75 gives a velocity component
            // of (0.75 - 0.5) * 0.08 = 0.02.
            m_9236_().m_7106_(ParticleTypes.f_123760_,
                    m_20185_(),
                    m_20186_(),
                    m_20189_(),
                    (f_19796_.m_188500_() - 0.5D) * 0.08D,
                    (f_19796_.m_188500_() - 0.5D) * 0.08D,
                    (f_19796_.m_188500_() - 0.5D) * 0.08D);
        }
    }

    @Override
    protected void m_6532_(HitResult result) {
        super.m_6532_(result);
        if (m_9236_().m_5776_()) {
            return;
        }

        // A block hit supplies its own face; any other result keeps the stored hitFace for the
        // offset.
        Direction face = hitFace;
        if (result instanceof BlockHitResult blockHit) {
            face = blockHit.m_82434_();
        }
        // The owner lands at the reported hit location, not at target.
        teleportOwner(result.m_82450_(), face);
        m_146870_();
    }

    @Override
    protected boolean m_5603_(Entity entity) {
        // Answers false for every entity passed in.
        return false;
    }

    private void teleportOwner(Vec3 hit, Direction face) {
        Entity owner = m_19749_();
        // Nothing happens when the owner is null or m_6084_() is false, but the callers still
        // remove the pearl.
        if (owner == null || !owner.m_6084_()) {
            return;
        }

        // Offset slightly away from the hit face so the owner doesn't end up inside the block
        Vec3 destination = hit.m_82549_(Vec3.m_82528_(face.m_122436_()).m_82490_(0.15D));
        owner.m_8127_();
        if (owner instanceof ServerPlayer player) {
            // Players are moved through f_8906_.m_9774_ with their own m_146908_() and m_146909_()
            // passed back in; other owners go through m_6021_.
            player.f_8906_.m_9774_(destination.f_82479_, destination.f_82480_, destination.f_82481_, player.m_146908_(), player.m_146909_());
        } else {
            owner.m_6021_(destination.f_82479_, destination.f_82480_, destination.f_82481_);
        }

        if (m_9236_() instanceof ServerLevel serverLevel) {
            // Effects play at destination only when the level is a ServerLevel, with the particles
            // raised 0.5 above it.
            serverLevel.m_8767_(ParticleTypes.f_123760_,
                    destination.f_82479_,
                    destination.f_82480_ + 0.5D,
                    destination.f_82481_,
                    32,
                    0.35D,
                    0.65D,
                    0.35D,
                    0.08D);
            serverLevel.m_6263_(null,
                    destination.f_82479_,
                    destination.f_82480_,
                    destination.f_82481_,
                    SoundEvents.f_11852_,
                    SoundSource.PLAYERS,
                    0.8F,
                    1.05F);
        }
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        if (target != null) {
            tag.m_128347_(TARGET_X, target.f_82479_);
            tag.m_128347_(TARGET_Y, target.f_82480_);
            tag.m_128347_(TARGET_Z, target.f_82481_);
        }
        // HitFace is written every time, since hitFace is never null; the target keys are written
        // only when a target exists.
        tag.m_128359_(HIT_FACE, hitFace.m_122433_());
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // All three keys must be present; otherwise target keeps its current value.
        if (tag.m_128441_(TARGET_X) && tag.m_128441_(TARGET_Y) && tag.m_128441_(TARGET_Z)) {
            target = new Vec3(tag.m_128459_(TARGET_X), tag.m_128459_(TARGET_Y), tag.m_128459_(TARGET_Z));
        }
        // A null result from m_122402_ falls back to UP below.
        hitFace = Direction.m_122402_(tag.m_128461_(HIT_FACE));
        if (hitFace == null) {
            hitFace = Direction.UP;
        }
        m_20242_(true);
    }
}
