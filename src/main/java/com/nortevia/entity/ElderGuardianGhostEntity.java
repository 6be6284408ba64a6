/*
 * Defines a flying monster whose movement, targeting and GeckoLib animation are wired together
 * here. The constructor swaps in a FlyingMoveControl, and the navigation factory returns a
 * FlyingPathNavigation to match it. The goal set pairs melee attacks on players with a private
 * RandomHoverGoal that wanders only while the ghost has no target. Each tick re-applies
 * m_20242_(true) and then hands altitude to SpiritInteractionHelper. Animation runs through one
 * controller named "main", which loops SWIM or IDLE depending on movement and plays the laser or
 * spike-burst clip when a landed hit or playSpikeBurstAnimation triggers it.
 */
package com.nortevia.entity;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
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
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.navigation.FlyingPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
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

public class ElderGuardianGhostEntity extends Monster implements GeoEntity, IModeGeoEntity {
    /**
     * Looping base clips are chosen each frame by mainAnimation, while LASER and SPIKE_BURST play
     * once and are reached only through the trigger names registered in registerControllers.
     */
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.elder_guardian_spirit.idle");
    private static final RawAnimation SWIM = RawAnimation.begin().thenLoop("animation.elder_guardian_spirit.swim");
    private static final RawAnimation LASER = RawAnimation.begin().thenPlay("animation.elder_guardian_spirit.laser_attack");
    private static final RawAnimation SPIKE_BURST = RawAnimation.begin().thenPlay("animation.elder_guardian_spirit.spike_burst");

    /**
     * GeckoLib keeps the per-instance animation state here, and getAnimatableInstanceCache hands
     * back this same object on every call.
     */
    private final AnimatableInstanceCache animationCache = GeckoLibUtil.createInstanceCache(this);

    public ElderGuardianGhostEntity(EntityType<? extends ElderGuardianGhostEntity> entityType, Level level) {
        super(entityType, level);
        // The flying move control pairs with the FlyingPathNavigation built in m_6037_, and
        // m_20242_(true) is also re-applied every tick in m_8119_.
        this.f_21342_ = new FlyingMoveControl(this, 14, true);
        this.m_20242_(true);
    }

    public static AttributeSupplier.Builder createAttributes() {
        // Seven attribute values are layered onto Monster's base builder, and the builder is
        // returned unbuilt so the caller finishes it.
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 80.0D)
                .m_22268_(Attributes.f_22279_, 0.24D)
                .m_22268_(Attributes.f_22280_, 0.32D)
                .m_22268_(Attributes.f_22281_, 10.0D)
                .m_22268_(Attributes.f_22284_, 8.0D)
                .m_22268_(Attributes.f_22277_, 40.0D)
                .m_22268_(Attributes.f_22278_, 0.65D);
    }

    @Override
    protected PathNavigation m_6037_(Level level) {
        // Navigation is flying rather than ground-based so that paths can leave the floor; the
        // three boolean flags set below tune this path finder before it is returned.
        FlyingPathNavigation navigation = new FlyingPathNavigation(this, level);
        navigation.m_7008_(true);
        navigation.m_26440_(false);
        navigation.m_26443_(true);
        return navigation;
    }

    @Override
    protected void m_8099_() {
        // Lower numbers win when goals compete for the same flags, so melee chasing at priority 1
        // preempts the hover wander at 5, which also refuses to start while a target exists.
        this.f_21345_.m_25352_(1, new MeleeAttackGoal(this, 1.05D, true));
        this.f_21345_.m_25352_(5, new RandomHoverGoal(this, 0.9D));
        this.f_21345_.m_25352_(6, new LookAtPlayerGoal(this, Player.class, 14.0F));
        this.f_21345_.m_25352_(7, new RandomLookAroundGoal(this));
        // Retaliation against whatever hurt the ghost is tried before scanning for the nearest
        // player.
        this.f_21346_.m_25352_(1, new HurtByTargetGoal(this));
        this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    @Override
    public void m_8119_() {
        // Super's tick runs first, then the flag is forced back on and the altitude correction
        // applies to the position that tick produced.
        super.m_8119_();
        this.m_20242_(true);
        SpiritInteractionHelper.correctFloatingSpiritAltitude(this);
    }

    @Override
    public boolean m_7327_(Entity target) {
        // The laser clip plays only for a hit that super reports as landed, and the trigger is
        // sent only when m_5776_() is false on the level; the hit result is passed back unchanged.
        boolean hit = super.m_7327_(target);
        if (hit && !this.m_9236_().m_5776_()) {
            this.triggerAnim("main", "laser");
        }
        return hit;
    }

    /**
     * This is a public entry point for other code to show the spike burst, going through the same
     * "main" controller and the same m_5776_() guard as the laser; it only plays the animation.
     */
    public void playSpikeBurstAnimation() {
        if (!this.m_9236_().m_5776_()) {
            this.triggerAnim("main", "spike_burst");
        }
    }

    @Override
    public boolean m_6779_(LivingEntity target) {
        // MobAlignment is checked first and short-circuits, so super's check runs only for targets
        // it allows, and both must agree.
        return MobAlignment.canTarget(this, target) && super.m_6779_(target);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The 3 is the transition length between looping states; the trigger names "laser" and
        // "spike_burst" must match the strings passed to triggerAnim in this class.
        controllers.add(new AnimationController<>(this, "main", 3, this::mainAnimation)
                .triggerableAnim("laser", LASER)
                .triggerableAnim("spike_burst", SPIKE_BURST));
    }

    private PlayState mainAnimation(AnimationState<ElderGuardianGhostEntity> state) {
        // Both branches continue playing, so this controller never stops; it flips between swim
        // and idle whenever GeckoLib's moving check changes.
        return state.isMoving() ? state.setAndContinue(SWIM) : state.setAndContinue(IDLE);
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.animationCache;
    }

    @Override
    public String getGeoAssetName() {
        // The asset name, a zero yaw offset and opaque rendering are the values this class
        // supplies through IModeGeoEntity.
        return "elder_guardian_ghost";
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
        return SoundEvents.f_11878_;
    }

    @Override
    protected SoundEvent m_7975_(DamageSource source) {
        return SoundEvents.f_11884_;
    }

    @Override
    protected SoundEvent m_5592_() {
        return SoundEvents.f_11881_;
    }

    /**
     * This idle wander goal runs when the ghost has no target and its navigation reports done: it
     * occasionally picks a nearby open point and flies there at the given speed. Only the MOVE
     * flag is claimed, so the look goals at priorities 6 and 7 can run alongside it.
     */
    private static final class RandomHoverGoal extends Goal {
        private final ElderGuardianGhostEntity ghost;
        private final double speed;
        /**
         * The destination is chosen in m_8036_ and consumed by m_8056_, which relies on these
         * fields having just been set by a successful check.
         */
        private double wantedX;
        private double wantedY;
        private double wantedZ;

        private RandomHoverGoal(ElderGuardianGhostEntity ghost, double speed) {
            this.ghost = ghost;
            this.speed = speed;
            this.m_7021_(EnumSet.of(Goal.Flag.MOVE));
        }

        @Override
        public boolean m_8036_() {
            // m_188503_(26) yields 0 about one time in 26, so even an idle ghost starts a new
            // wander only occasionally rather than on every check.
            if (this.ghost.m_5448_() != null || !this.ghost.m_21573_().m_26571_() || this.ghost.m_217043_().m_188503_(26) != 0) {
                return false;
            }

            // Up to eight samples are tried, with X and Z offsets spanning -8 to 8 and Y spanning
            // -3 to 4, so the search leans slightly upward. A sample counts only if its block and
            // pos.m_7494_() both pass m_46859_, and if all eight fail the goal does not start this
            // time.
            for (int attempt = 0; attempt < 8; attempt++) {
                double x = this.ghost.m_20185_() + Mth.m_216263_(this.ghost.m_217043_(), -8.0D, 8.0D);
                double y = this.ghost.m_20186_() + Mth.m_216263_(this.ghost.m_217043_(), -3.0D, 4.0D);
                double z = this.ghost.m_20189_() + Mth.m_216263_(this.ghost.m_217043_(), -8.0D, 8.0D);
                BlockPos pos = BlockPos.m_274561_(x, y, z);
                if (this.ghost.m_9236_().m_46859_(pos) && this.ghost.m_9236_().m_46859_(pos.m_7494_())) {
                    // The exact double coordinates are stored rather than the block position's, so
                    // the ghost aims at the sampled point itself.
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
            this.ghost.m_21573_().m_26519_(this.wantedX, this.wantedY, this.wantedZ, this.speed);
        }
    }
}
