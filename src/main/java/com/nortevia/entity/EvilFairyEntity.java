/*
 * A flying hostile mob that fires a short-range magic strike at its target and otherwise drifts to
 * random nearby spots. The constructor installs a FlyingMoveControl and calls m_20242_(true),
 * which m_8119_ repeats on every call, and the navigation it builds is a FlyingPathNavigation. The
 * goal list ranks the cast above closing in on the target, and random hovering runs only when
 * there is no target. When the fairy counts as a necromancy servant combatant, targeting and
 * alliance go through the necromancy rules; otherwise they go through MobAlignment.
 */
package com.nortevia.entity;

import com.nortevia.necromancy.NecromancyRitualManager;
import com.nortevia.necromancy.NecromancyServantData;
import com.nortevia.registry.ModSounds;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.FlyingMoveControl;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MoveTowardsTargetGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.navigation.FlyingPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Items;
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

public class EvilFairyEntity extends Monster implements GeoEntity, IModeGeoEntity {

    /**
     * IDLE and FLY loop; CAST plays once and is registered below as the triggerable "cast" on the
     * "main" controller, which FairyCastGoal fires at the start of each cast.
     */
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.evil_fairy.idle");
    private static final RawAnimation FLY = RawAnimation.begin().thenLoop("animation.evil_fairy.fly");
    private static final RawAnimation CAST = RawAnimation.begin().thenPlay("animation.evil_fairy.cast");

    private final AnimatableInstanceCache animationCache = GeckoLibUtil.createInstanceCache(this);

    public EvilFairyEntity(EntityType<? extends EvilFairyEntity> entityType, Level level) {
        super(entityType, level);
        this.f_21342_ = new FlyingMoveControl(this, 20, true);
        this.m_20242_(true);
    }

    /**
     * Five values override the Monster defaults; the fourth, 6.0 for f_22281_, is read back by
     * applyCast as the strike's damage, so changing it changes each hit.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 24.0D)
                .m_22268_(Attributes.f_22279_, 0.28D)
                .m_22268_(Attributes.f_22280_, 0.38D)
                .m_22268_(Attributes.f_22281_, 6.0D)
                .m_22268_(Attributes.f_22277_, 32.0D);
    }

    @Override
    protected PathNavigation m_6037_(Level level) {
        // The move targets this navigation receives come from MoveTowardsTargetGoal and
        // RandomHoverGoal.
        FlyingPathNavigation navigation = new FlyingPathNavigation(this, level);
        navigation.m_26440_(false);
        navigation.m_7008_(true);
        navigation.m_26443_(true);
        return navigation;
    }

    @Override
    protected void m_8099_() {
        // Lower numbers win. The cast goal claims MOVE and LOOK, so while it runs it blocks the
        // approach goal at 2 and the hover goal at 5, which both need MOVE.
        this.f_21345_.m_25352_(1, new FairyCastGoal(this));
        this.f_21345_.m_25352_(2, new MoveTowardsTargetGoal(this, 1.15D, 18.0F));
        this.f_21345_.m_25352_(5, new RandomHoverGoal(this, 1.0D));
        this.f_21345_.m_25352_(6, new LookAtPlayerGoal(this, Player.class, 12.0F));
        this.f_21345_.m_25352_(7, new RandomLookAroundGoal(this));
        // Retaliating against whoever hurt the fairy outranks picking the nearest player.
        this.f_21346_.m_25352_(1, new HurtByTargetGoal(this));
        this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Repeated on every call so the constructor's setting holds, and f_19789_ is zeroed so it
        // never builds up from one call to the next.
        this.m_20242_(true);
        this.f_19789_ = 0.0F;
    }

    @Override
    public boolean m_142535_(float fallDistance, float damageMultiplier, DamageSource source) {
        return false;
    }

    @Override
    public boolean m_6779_(LivingEntity target) {
        // Both checks must pass, and super is only reached once the necromancy check has accepted
        // the target.
        if (NecromancyServantData.isServantCombatant(this)) {
            return NecromancyRitualManager.canServantAdoptTarget(this, target) && super.m_6779_(target);
        }
        return MobAlignment.canTarget(this, target) && super.m_6779_(target);
    }

    @Override
    public boolean m_7307_(Entity entity) {
        if (NecromancyServantData.isServantCombatant(this)) {
            return NecromancyServantData.isNecromancyAlly(this, entity) || super.m_7307_(entity);
        }
        // && binds tighter than ||, so a non-living entity, or one that is not a permanent ally,
        // falls through to the superclass check.
        return entity instanceof LivingEntity living && MobAlignment.arePermanentAllies(this, living) || super.m_7307_(entity);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The 3-tick transition blends between FLY and IDLE, which the predicate picks from
        // isMoving on each call, while a triggered cast plays over them until it ends.
        controllers.add(new AnimationController<>(this, "main", 3, this::mainAnimation)
                .triggerableAnim("cast", CAST));
    }

    private PlayState mainAnimation(AnimationState<EvilFairyEntity> state) {
        return state.setAndContinue(state.isMoving() ? FLY : IDLE);
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.animationCache;
    }

    @Override
    public String getGeoAssetName() {
        return "evil_fairy";
    }

    @Override
    public float getModelScale() {
        return 0.2F;
    }

    @Override
    public float getModelYawOffset() {
        return 0.0F;
    }

    @Override
    protected void m_7472_(DamageSource source, int lootingLevel, boolean recentlyHit) {
        super.m_7472_(source, lootingLevel, recentlyHit);
        // One Items.f_42525_ is added after the normal drops, whatever the looting level or
        // recentlyHit flag.
        this.m_19998_(Items.f_42525_);
    }

    @Override
    protected SoundEvent m_7515_() {
        return ModSounds.EVIL_FAIRY_AMBIENT.get();
    }

    @Override
    public int m_8100_() {
        return 190;
    }

    @Override
    protected SoundEvent m_7975_(DamageSource source) {
        return null;
    }

    @Override
    protected SoundEvent m_5592_() {
        return null;
    }

    /**
     * castTicks counts down through one cast, damageApplied keeps it to a single hit, and
     * cooldownTicks spaces casts apart.
     */
    private static final class FairyCastGoal extends Goal {
        private final EvilFairyEntity fairy;
        private int castTicks;
        private int cooldownTicks;
        private boolean damageApplied;

        private FairyCastGoal(EvilFairyEntity fairy) {
            this.fairy = fairy;
            this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
        }

        @Override
        public boolean m_8036_() {
            // The cooldown only goes down when this check is called, and the check reports false
            // while it is still positive.
            if (this.cooldownTicks > 0) {
                this.cooldownTicks--;
                return false;
            }

            LivingEntity target = this.fairy.m_5448_();
            // Squared distances avoid a square root: 196 means a 14-block reach.
            return target != null
                    && target.m_6084_()
                    && this.fairy.m_20280_(target) <= 14.0D * 14.0D
                    && this.fairy.m_21574_().m_148306_(target);
        }

        @Override
        public boolean m_8045_() {
            LivingEntity target = this.fairy.m_5448_();
            // Distance is not checked again here; applyCast checks it when the strike lands.
            return this.castTicks > 0 && target != null && target.m_6084_();
        }

        @Override
        public void m_8056_() {
            this.fairy.m_21573_().m_26573_();
            // The hit lands when castTicks first reaches 16: the first tick takes it to 32, so
            // that is the 17th tick, with 16 ticks of wind-down after it.
            this.castTicks = 33;
            this.damageApplied = false;

            // The animation is triggered only when the level is not client-side.
            if (!this.fairy.m_9236_().m_5776_()) {
                this.fairy.triggerAnim("main", "cast");
            }
        }

        @Override
        public void m_8037_() {
            LivingEntity target = this.fairy.m_5448_();
            // Zeroing castTicks makes the continue check fail, which ends the goal.
            if (target == null) {
                this.castTicks = 0;
                return;
            }

            // Facing the target and stopping the navigation on every tick keeps the fairy still
            // for the whole cast.
            this.fairy.m_21563_().m_24960_(target, 30.0F, 30.0F);
            this.fairy.m_21573_().m_26573_();
            this.castTicks--;

            // damageApplied makes sure only one tick at or below 16 fires the strike.
            if (!this.damageApplied && this.castTicks <= 16) {
                this.damageApplied = true;
                applyCast(target);
            }
        }

        @Override
        public void m_8041_() {
            // This also runs when a cast is cut short, so the cooldown of 45 plus m_188503_(36)
            // applies even if no hit landed.
            this.castTicks = 0;
            this.cooldownTicks = 45 + this.fairy.m_217043_().m_188503_(36);
        }

        private void applyCast(LivingEntity target) {
            if (!(this.fairy.m_9236_() instanceof ServerLevel serverLevel)) {
                return;
            }

            // A 15-block limit (225 squared), one block looser than the 14 needed to start, gives
            // a target that drifted a little during the wind-up a chance to still be hit; sight is
            // also required again.
            if (this.fairy.m_20280_(target) > 15.0D * 15.0D
                    || !this.fairy.m_21574_().m_148306_(target)) {
                return;
            }

            // The damage is the live value of f_22281_, 6.0 unless modified. If the hit is not
            // accepted, the method returns before any knockback, sound or particles.
            boolean accepted = target.m_6469_(this.fairy.m_269291_().m_269333_(this.fairy),
                    (float) this.fairy.m_21133_(Attributes.f_22281_));
            if (!accepted) {
                return;
            }

            // dx and dz point from the fairy to the target; their negations go to the knockback
            // call with strength 0.35.
            double dx = target.m_20185_() - this.fairy.m_20185_();
            double dz = target.m_20189_() - this.fairy.m_20189_();
            target.m_147240_(0.35D, -dx, -dz);
            // Pitch is 0.91 plus a random part scaled by 0.05.
            serverLevel.m_5594_(null,
                    target.m_20183_(),
                    ModSounds.EVIL_FAIRY_SKILL.get(),
                    this.fairy.m_5720_(),
                    0.72F,
                    0.91F + this.fairy.m_217043_().m_188501_() * 0.05F);

            // Seventeen points, i from 0 to 16, trace a beam from start to end, which is the
            // target's middle height. The angle turns three full circles, and the curl shrinks
            // from 0.16 at the fairy to 0.104 (0.16 × 0.65) at the target. Points 0, 3, 6, 9, 12
            // and 15 use f_123745_.
            Vec3 start = this.fairy.m_146892_();
            Vec3 end = target.m_20182_().m_82520_(0.0D, target.m_20206_() * 0.5D, 0.0D);
            Vec3 ray = end.m_82546_(start);
            for (int i = 0; i <= 16; i++) {
                double progress = i / 16.0D;
                double angle = progress * Math.PI * 6.0D;
                double curl = 0.16D * (1.0D - progress * 0.35D);
                Vec3 point = start.m_82549_(ray.m_82490_(progress))
                        .m_82520_(Math.cos(angle) * curl,
                                Math.sin(angle) * curl,
                                Math.sin(angle * 0.7D) * curl);
                serverLevel.m_8767_(i % 3 == 0 ? ParticleTypes.f_123745_ : ParticleTypes.f_123789_,
                        point.f_82479_,
                        point.f_82480_,
                        point.f_82481_,
                        1,
                        0.01D,
                        0.01D,
                        0.01D,
                        0.0D);
            }

            // 24 particles form a ring whose radius cycles 0.65, 0.83, 1.01 and whose height
            // wobbles by up to 0.22. Every fourth particle, six in all, uses f_123745_.
            double centerY = target.m_20227_(0.38D);
            for (int i = 0; i < 24; i++) {
                double angle = Math.PI * 2.0D * i / 24.0D;
                double radius = 0.65D + i % 3 * 0.18D;
                serverLevel.m_8767_(i % 4 == 0 ? ParticleTypes.f_123745_ : ParticleTypes.f_123771_,
                        target.m_20185_() + Math.cos(angle) * radius,
                        centerY + Math.sin(angle * 2.0D) * 0.22D,
                        target.m_20189_() + Math.sin(angle) * radius,
                        1,
                        0.015D,
                        0.04D,
                        0.015D,
                        0.0D);
            }
            // A closing burst of 26 particles is spread around the target's middle.
            serverLevel.m_8767_(ParticleTypes.f_123789_,
                    target.m_20185_(),
                    target.m_20227_(0.5D),
                    target.m_20189_(),
                    26,
                    0.42D,
                    0.52D,
                    0.42D,
                    0.08D);
        }
    }

    /**
     * Sends an idle fairy toward a random nearby spot, with the point chosen in the start check
     * and used in the start step.
     */
    private static final class RandomHoverGoal extends Goal {
        private final EvilFairyEntity fairy;
        private final double speed;
        private double wantedX;
        private double wantedY;
        private double wantedZ;

        private RandomHoverGoal(EvilFairyEntity fairy, double speed) {
            this.fairy = fairy;
            this.speed = speed;
            this.m_7021_(EnumSet.of(Goal.Flag.MOVE));
        }

        @Override
        public boolean m_8036_() {
            // The goal needs no target, m_26571_ to be true, and m_188503_(28) to return 0 on this
            // call.
            if (this.fairy.m_5448_() != null || !this.fairy.m_21573_().m_26571_()
                    || this.fairy.m_217043_().m_188503_(28) != 0) {
                return false;
            }

            // Up to 8 random tries within ±8 blocks horizontally and -3 to +4 vertically. Both the
            // picked block and the one above it must pass m_46859_; if all 8 fail, the goal does
            // not start this time.
            for (int attempt = 0; attempt < 8; attempt++) {
                double x = this.fairy.m_20185_() + Mth.m_216263_(this.fairy.m_217043_(), -8.0D, 8.0D);
                double y = this.fairy.m_20186_() + Mth.m_216263_(this.fairy.m_217043_(), -3.0D, 4.0D);
                double z = this.fairy.m_20189_() + Mth.m_216263_(this.fairy.m_217043_(), -8.0D, 8.0D);
                BlockPos pos = BlockPos.m_274561_(x, y, z);
                if (this.fairy.m_9236_().m_46859_(pos) && this.fairy.m_9236_().m_46859_(pos.m_7494_())) {
                    this.wantedX = x;
                    this.wantedY = y;
                    this.wantedZ = z;
                    return true;
                }
            }
            return false;
        }

        @Override
        public void m_8056_() {
            // Uses the point stored by the start check, so this must run after it.
            this.fairy.m_21573_().m_26519_(this.wantedX, this.wantedY, this.wantedZ, this.speed);
        }
    }
}
