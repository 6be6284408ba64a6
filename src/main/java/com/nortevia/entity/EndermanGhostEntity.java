/*
 * Defines a hostile GeckoLib-animated mob that fights in melee only, wanders on its own, and has
 * its altitude corrected through SpiritInteractionHelper. Goals are registered once, with
 * priorities. Each AI step then adds altitude correction and extra idle strolling. Server-side
 * code fires one-shot clips on the single "main" controller, while mainAnimation loops walk or
 * idle between them. Targeting passes through MobAlignment before the inherited checks run.
 */
package com.nortevia.entity;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.util.DefaultRandomPos;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

public class EndermanGhostEntity extends Monster implements GeoEntity, IModeGeoEntity {

    /**
     * The looping clips are chosen by mainAnimation. The three one-shot clips are reached only
     * through the triggers registered in registerControllers.
     */
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.enderman_ghost.idle");
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("animation.enderman_ghost.walk");
    private static final RawAnimation ATTACK = RawAnimation.begin().thenPlay("animation.enderman_ghost.attack");
    private static final RawAnimation SCREAM = RawAnimation.begin().thenPlay("animation.enderman_ghost.scream");
    private static final RawAnimation TELEPORT = RawAnimation.begin().thenPlay("animation.enderman_ghost.teleport");

    private final AnimatableInstanceCache animationCache = GeckoLibUtil.createInstanceCache(this);

    public EndermanGhostEntity(EntityType<? extends EndermanGhostEntity> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 36.0D)
                .m_22268_(Attributes.f_22279_, 0.30D)
                .m_22268_(Attributes.f_22281_, 8.0D)
                .m_22268_(Attributes.f_22284_, 3.0D)
                .m_22268_(Attributes.f_22277_, 36.0D);
    }

    /**
     * Goals with smaller numbers take priority. The first selector drives floating, melee and idle
     * behaviour. The second picks what to attack, and prefers whatever hurt this mob over the
     * nearest player.
     */
    @Override
    protected void m_8099_() {
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        this.f_21345_.m_25352_(2, new MeleeAttackGoal(this, 1.12D, true));
        this.f_21345_.m_25352_(5, new WaterAvoidingRandomStrollGoal(this, 0.85D));
        this.f_21345_.m_25352_(6, new LookAtPlayerGoal(this, Player.class, 12.0F));
        this.f_21345_.m_25352_(7, new RandomLookAroundGoal(this));

        this.f_21346_.m_25352_(1, new HurtByTargetGoal(this));
        this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    @Override
    protected void m_8024_() {
        // The inherited step runs first, and the altitude is then corrected on every step, with or
        // without a target.
        super.m_8024_();
        SpiritInteractionHelper.correctFloatingSpiritAltitude(this);

        // Extra strolling runs only while m_5448_() is null and m_21573_().m_26571_() is true, and
        // only when f_19797_ is a multiple of 35. It asks DefaultRandomPos for a spot with
        // arguments 10 and 6 and moves there at speed 0.9. A null spot skips that cycle.
        if (this.m_5448_() == null && this.m_21573_().m_26571_() && this.f_19797_ % 35 == 0) {
            Vec3 stroll = DefaultRandomPos.m_148403_(this, 10, 6);
            if (stroll != null) {
                this.m_21573_().m_26519_(stroll.f_82479_, stroll.f_82480_, stroll.f_82481_, 0.9D);
            }
        }

        if (this.f_19862_ && this.m_20096_()) {
            this.m_21569_().m_24901_();
        }
    }

    @Override
    public boolean m_7327_(Entity target) {
        // The attack clip fires only after the inherited call reports a hit, and only where
        // m_5776_() is false, so a miss plays nothing.
        boolean hit = super.m_7327_(target);
        if (hit && !this.m_9236_().m_5776_()) {
            this.triggerAnim("main", "attack");
        }
        return hit;
    }

    /**
     * Other code calls these two hooks. Each does nothing when m_5776_() is true, the same guard
     * that attack uses.
     */
    public void playScreamAnimation() {
        if (!this.m_9236_().m_5776_()) {
            this.triggerAnim("main", "scream");
        }
    }

    public void playTeleportAnimation() {
        if (!this.m_9236_().m_5776_()) {
            this.triggerAnim("main", "teleport");
        }
    }

    @Override
    public boolean m_6779_(LivingEntity target) {
        // Shared alignment rules must allow the target before the vanilla checks apply.
        return MobAlignment.canTarget(this, target) && super.m_6779_(target);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Trigger names here must equal the strings passed to triggerAnim. The 3 is the
        // controller's transition time in ticks.
        controllers.add(new AnimationController<>(this, "main", 3, this::mainAnimation)
                .triggerableAnim("attack", ATTACK)
                .triggerableAnim("scream", SCREAM)
                .triggerableAnim("teleport", TELEPORT));
    }

    private PlayState mainAnimation(AnimationState<EndermanGhostEntity> state) {
        // Re-evaluated on each animation update: a moving mob gets WALK, otherwise IDLE. A running
        // triggered clip plays in place of this.
        return state.setAndContinue(state.isMoving() ? WALK : IDLE);
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return animationCache;
    }

    @Override
    public String getGeoAssetName() {
        // The asset key matches the prefix of the animation names above.
        return "enderman_ghost";
    }

    @Override
    public float getModelYawOffset() {
        return 0.0F;
    }

    @Override
    public boolean useTranslucentRender() {
        return false;
    }

    @Override
    protected SoundEvent m_7515_() {
        return SoundEvents.f_11899_;
    }

    @Override
    protected SoundEvent m_7975_(DamageSource source) {
        return SoundEvents.f_11849_;
    }

    @Override
    protected SoundEvent m_5592_() {
        return SoundEvents.f_11900_;
    }
}
