/*
 * Defines a hostile GeckoLib-animated gnome that stabs in melee and throws shrapnel from range
 * through BombAttackManager, on a cooldown. One filter, isValidEvilGnomeTarget, gates target
 * acquisition, the bomb goal and every AI step. It switches to necromancy rules when the gnome is
 * a servant. The AI step counts the cooldown down and drops any target that stops passing the
 * filter. Triggers fire only where m_5776_() is false, and death shows a held pose before a
 * delayed removal.
 */
package com.nortevia.entity;

import com.nortevia.effect.BombAttackManager;
import com.nortevia.event.WerewolfVillageEvents;
import com.nortevia.necromancy.NecromancyRitualManager;
import com.nortevia.necromancy.NecromancyServantData;

import java.util.EnumSet;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ambient.Bat;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

public class EvilGnomeEntity extends Monster implements GeoEntity, IModeGeoEntity {

    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.evil_gnome.idle");
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("animation.evil_gnome.walk");
    private static final RawAnimation STAB = RawAnimation.begin().thenPlay("animation.evil_gnome.stab");
    private static final RawAnimation BOMB_THROW = RawAnimation.begin().thenPlay("animation.evil_gnome.bomb_throw");
    private static final RawAnimation HURT = RawAnimation.begin().thenPlay("animation.evil_gnome.hurt");
    private static final RawAnimation SPAWN = RawAnimation.begin().thenPlay("animation.evil_gnome.spawn");
    /**
     * DEATH holds its last frame and is never triggered. mainAnimation selects it while m_21224_()
     * is true.
     */
    private static final RawAnimation DEATH = RawAnimation.begin().thenPlayAndHold("animation.evil_gnome.death");

    private final AnimatableInstanceCache animationCache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Counted in AI steps: set to 90 when a bomb is thrown and lowered by one each step. A new
     * throw needs it at 0 or below.
     */
    private int bombCooldown;
    private boolean spawnAnimationPlayed;

    public EvilGnomeEntity(EntityType<? extends EvilGnomeEntity> entityType, Level level) {
        super(entityType, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 30.0D)
                .m_22268_(Attributes.f_22279_, 0.31D)
                .m_22268_(Attributes.f_22281_, 7.0D)
                .m_22268_(Attributes.f_22284_, 4.0D)
                .m_22268_(Attributes.f_22277_, 32.0D);
    }

    @Override
    protected void m_8099_() {
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        // The bomb goal at priority 2 outranks melee at 3, so the throw wins when both could
        // start. Its MOVE and LOOK flags keep melee from steering during the throw.
        this.f_21345_.m_25352_(2, new ShrapnelBombGoal());
        this.f_21345_.m_25352_(3, new MeleeAttackGoal(this, 1.20D, true));
        this.f_21345_.m_25352_(5, new WaterAvoidingRandomStrollGoal(this, 0.90D));
        this.f_21345_.m_25352_(6, new LookAtPlayerGoal(this, Player.class, 10.0F));
        this.f_21345_.m_25352_(7, new RandomLookAroundGoal(this));

        this.f_21346_.m_25352_(1, new HurtByTargetGoal(this));
        // Any living entity may be acquired, as long as it passes isValidEvilGnomeTarget.
        this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(
                this,
                LivingEntity.class,
                10,
                true,
                false,
                this::isValidEvilGnomeTarget));
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Runs on the first server tick that m_21224_() is false. The flag is set before the
        // trigger, so later ticks skip it.
        if (!this.m_9236_().m_5776_() && !this.spawnAnimationPlayed && !this.m_21224_()) {
            this.spawnAnimationPlayed = true;
            this.triggerAnim("main", "spawn");
        }
    }

    @Override
    protected void m_8024_() {
        super.m_8024_();
        if (this.bombCooldown > 0) {
            this.bombCooldown--;
        }

        // Checking again on every step catches targets that were valid when acquired but no longer
        // pass, such as one that isHiddenWerewolfDayForm now flags. The target is cleared and
        // m_26573_ is called on m_21573_().
        LivingEntity target = this.m_5448_();
        if (target != null && !isValidEvilGnomeTarget(target)) {
            this.m_6710_(null);
            this.m_21573_().m_26573_();
        }
    }

    /**
     * Checks run in order and stop at the first failure. Both branches reject null, so callers can
     * pass m_5448_() directly.
     */
    private boolean isValidEvilGnomeTarget(LivingEntity target) {
        // Necromancy servants follow the servant target rules instead of the generic ones below.
        if (NecromancyServantData.isServantCombatant(this)) {
            return target != null && NecromancyRitualManager.canServantAdoptTarget(this, target);
        }

        return target != null
                && !(target instanceof Bat)
                && !WerewolfVillageEvents.isHiddenWerewolfDayForm(target)
                && !SpiritInteractionHelper.isSpiritOrGhost(target)
                && MobAlignment.canTarget(this, target);
    }

    private final class ShrapnelBombGoal extends Goal {
        /**
         * Set to 20 in start, and the goal continues only while this stays above zero, so one
         * throw lasts at most 20 goal ticks.
         */
        private int throwTicks;

        private ShrapnelBombGoal() {
            this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
        }

        @Override
        public boolean m_8036_() {
            LivingEntity target = EvilGnomeEntity.this.m_5448_();
            // All conditions must hold at once. The cooldown must be at or below zero, the target
            // must be alive and valid, the m_20280_ value must lie between 9 and 400 inclusive,
            // and m_21574_().m_148306_(target) must be true. For example, a value of 8 or 401
            // blocks the throw.
            return EvilGnomeEntity.this.bombCooldown <= 0
                    && target != null
                    && target.m_6084_()
                    && EvilGnomeEntity.this.isValidEvilGnomeTarget(target)
                    && EvilGnomeEntity.this.m_20280_(target) >= 9.0D
                    && EvilGnomeEntity.this.m_20280_(target) <= 400.0D
                    && EvilGnomeEntity.this.m_21574_().m_148306_(target);
        }

        @Override
        public boolean m_8045_() {
            // Continuing ignores the cooldown and the 9 to 400 bounds, so a target that closes in
            // mid-throw does not cut it short.
            return this.throwTicks > 0
                    && EvilGnomeEntity.this.m_5448_() != null
                    && EvilGnomeEntity.this.m_5448_().m_6084_()
                    && EvilGnomeEntity.this.isValidEvilGnomeTarget(EvilGnomeEntity.this.m_5448_());
        }

        @Override
        public void m_8056_() {
            LivingEntity target = EvilGnomeEntity.this.m_5448_();
            // Outside a ServerLevel nothing is set. throwTicks stays at zero, the goal ends at its
            // next continue check, and the cooldown is not spent.
            if (target == null || !(EvilGnomeEntity.this.m_9236_() instanceof ServerLevel serverLevel)) {
                return;
            }
            EvilGnomeEntity.this.m_21573_().m_26573_();
            this.throwTicks = 20;
            // The shrapnel spawns at once, at the start of the 20-tick pose rather than its end,
            // and the 90-step cooldown runs from this moment.
            EvilGnomeEntity.this.bombCooldown = 90;
            EvilGnomeEntity.this.triggerAnim("main", "bomb_throw");
            BombAttackManager.spawnShrapnel(serverLevel, EvilGnomeEntity.this, target);
        }

        @Override
        public void m_8037_() {
            LivingEntity target = EvilGnomeEntity.this.m_5448_();
            if (target != null) {
                EvilGnomeEntity.this.m_21563_().m_24960_(target, 30.0F, 30.0F);
            }
            this.throwTicks--;
        }
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // The hurt clip needs accepted damage and a gnome that survives. When m_21224_() is true
        // after the hit, mainAnimation shows DEATH instead.
        boolean accepted = super.m_6469_(source, amount);
        if (accepted && !this.m_9236_().m_5776_() && !this.m_21224_()) {
            this.triggerAnim("main", "hurt");
        }
        return accepted;
    }

    @Override
    public boolean m_7327_(Entity target) {
        boolean hit = super.m_7327_(target);
        if (hit && !this.m_9236_().m_5776_()) {
            this.triggerAnim("main", "stab");
        }
        return hit;
    }

    @Override
    public MobType m_6336_() {
        return MobType.f_21641_;
    }

    @Override
    public boolean m_6779_(LivingEntity target) {
        return isValidEvilGnomeTarget(target) && super.m_6779_(target);
    }

    /**
     * Java groups the last expression as (living and permanent ally) or the inherited result, so
     * the inherited check also decides for non-living entities.
     */
    @Override
    public boolean m_7307_(Entity entity) {
        // Servants use the necromancy alliance rules.
        if (NecromancyServantData.isServantCombatant(this)) {
            return NecromancyServantData.isNecromancyAlly(this, entity) || super.m_7307_(entity);
        }

        // Other gnomes are allied only with permanent allies.
        return entity instanceof LivingEntity living && MobAlignment.arePermanentAllies(this, living)
                || super.m_7307_(entity);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // DEATH has no trigger here. The names must equal the triggerAnim strings used in this
        // class.
        controllers.add(new AnimationController<>(this, "main", 3, this::mainAnimation)
                .triggerableAnim("stab", STAB)
                .triggerableAnim("bomb_throw", BOMB_THROW)
                .triggerableAnim("hurt", HURT)
                .triggerableAnim("spawn", SPAWN));
    }

    private PlayState mainAnimation(AnimationState<EvilGnomeEntity> state) {
        if (this.m_21224_()) {
            return state.setAndContinue(DEATH);
        }
        return state.setAndContinue(state.isMoving() ? WALK : IDLE);
    }

    @Override
    protected void m_6153_() {
        // Replaces the inherited handling completely. The counter rises once per call, and the
        // entity is removed as KILLED when it reaches 80, on the server only, which leaves 80
        // calls for the held DEATH pose to show.
        this.f_20919_++;
        if (this.f_20919_ >= 80 && !this.m_9236_().m_5776_()) {
            this.m_142687_(Entity.RemovalReason.KILLED);
        }
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return animationCache;
    }

    @Override
    public String getGeoAssetName() {
        return "evil_gnome";
    }

    @Override
    public float getModelYawOffset() {
        return 0.0F;
    }

    @Override
    protected SoundEvent m_7515_() {
        return SoundEvents.f_12307_;
    }

    @Override
    protected SoundEvent m_7975_(DamageSource source) {
        return SoundEvents.f_12310_;
    }

    @Override
    protected SoundEvent m_5592_() {
        return SoundEvents.f_12309_;
    }
}
