/*
 * Defines a slow, heavily armoured melee golem that guards gnomes and slams any target it is
 * allowed to attack. Every target choice passes through isValidWitchGolemTarget, which excludes
 * witch, warrior and king gnomes, spirits and ghosts, and anything MobAlignment rejects. That
 * filter is applied at three points, when a target is searched, when one is set and again on each
 * server AI step, so no path of target assignment can keep an excluded target. Alliance follows
 * the necromancy rules while the golem is a ritual servant, and otherwise MobAlignment's permanent
 * allies. A successful melee hit fires the "slam" animation, over a walk or idle loop.
 */
package com.nortevia.entity;

import com.nortevia.necromancy.NecromancyServantData;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

public class WitchGolemEntity extends PathfinderMob implements GeoEntity, IModeGeoEntity {
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.witch_golem.idle");
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("animation.witch_golem.walk");
    private static final RawAnimation SLAM = RawAnimation.begin().thenPlay("animation.witch_golem.slam");

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public WitchGolemEntity(EntityType<? extends WitchGolemEntity> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 85.0)
                .m_22268_(Attributes.f_22279_, 0.22)
                .m_22268_(Attributes.f_22281_, 13.0)
                .m_22268_(Attributes.f_22284_, 12.0)
                .m_22268_(Attributes.f_22278_, 0.65)
                .m_22268_(Attributes.f_22277_, 32.0);
    }

    @Override
    protected void m_8099_() {
        f_21345_.m_25352_(0, new FloatGoal(this));
        f_21345_.m_25352_(2, new MeleeAttackGoal(this, 1.0, true));
        f_21345_.m_25352_(5, new WaterAvoidingRandomStrollGoal(this, 0.7));
        f_21345_.m_25352_(6, new LookAtPlayerGoal(this, Player.class, 10.0F));
        f_21345_.m_25352_(7, new RandomLookAroundGoal(this));
        f_21346_.m_25352_(1, new HurtByTargetGoal(this));
        // Uses the same predicate as canAttack so the search never picks a target that would be
        // rejected a moment later.
        f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, LivingEntity.class, 10, true, false,
                this::isValidWitchGolemTarget));
    }

    @Override
    public boolean m_6779_(LivingEntity target) {
        // Both this filter and the vanilla checks must pass.
        return isValidWitchGolemTarget(target) && super.m_6779_(target);
    }

    @Override
    public void m_6710_(@Nullable LivingEntity target) {
        // Replaces an invalid target with null rather than storing it, so even retaliation from
        // HurtByTargetGoal against a friendly gnome is dropped; null still clears the target as
        // usual.
        super.m_6710_(target == null || isValidWitchGolemTarget(target) ? target : null);
    }

    @Override
    protected void m_8024_() {
        super.m_8024_();
        LivingEntity target = m_5448_();
        // Repeats the check each step, since a target can stop being valid while it is already
        // held, for example when MobAlignment's answer changes.
        if (target != null && !isValidWitchGolemTarget(target)) {
            m_6710_(null);
            m_21573_().m_26573_();
        }
    }

    /**
     * Null counts as invalid, which lets the method serve directly as the search predicate.
     */
    private boolean isValidWitchGolemTarget(@Nullable LivingEntity target) {
        return target != null && !isFriendlyGnome(target) && !SpiritInteractionHelper.isSpiritOrGhost(target)
                && MobAlignment.canTarget(this, target);
    }

    private static boolean isFriendlyGnome(@Nullable LivingEntity entity) {
        return entity instanceof WitchGnomeEntity || entity instanceof WarriorGnomeEntity || entity instanceof KingGnomeEntity;
    }

    @Override
    public boolean m_7307_(Entity entity) {
        if (NecromancyServantData.isServantCombatant(this)) {
            // As a servant the golem treats necromancy allies as friends; otherwise it also counts
            // MobAlignment's permanent allies, with the vanilla alliance check as a fallback in
            // both cases.
            return NecromancyServantData.isNecromancyAlly(this, entity) || super.m_7307_(entity);
        }
        return entity instanceof LivingEntity living && MobAlignment.arePermanentAllies(this, living) || super.m_7307_(entity);
    }

    @Override
    public boolean m_7327_(Entity target) {
        boolean hit = super.m_7327_(target);
        // The slam animation plays only on the server side and only for hits that landed.
        if (hit && !m_9236_().m_5776_()) {
            triggerAnim("main", "slam");
        }
        return hit;
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new AnimationController<>(this, "main", 3, this::anim).triggerableAnim("slam", SLAM));
    }

    private PlayState anim(AnimationState<WitchGolemEntity> state) {
        return state.setAndContinue(state.isMoving() ? WALK : IDLE);
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    @Override
    public String getGeoAssetName() {
        return "witch_golem";
    }

    @Override
    public float getModelYawOffset() {
        return 0.0F;
    }

    @Override
    protected SoundEvent m_7515_() {
        return SoundEvents.f_12009_;
    }

    @Override
    protected SoundEvent m_7975_(DamageSource source) {
        return SoundEvents.f_12008_;
    }

    @Override
    protected SoundEvent m_5592_() {
        return SoundEvents.f_12059_;
    }
}
