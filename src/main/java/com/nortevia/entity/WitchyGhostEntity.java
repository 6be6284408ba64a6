/*
 * Builds a GeckoLib-animated monster that picks one nearby mob, chases it through a 32-call
 * wind-up, possesses it and then calls m_146870_ on itself. While waiting, it can circle a stored
 * ritual point. The per-call method m_8119_ counts down possessionCooldown whenever m_5776_ is
 * false. WitchyGhostPossessionGoal reads that counter before searching and sets it to 300 when it
 * stops. setRitualOrbitCenter writes the orbit centre into persistent data, ritualOrbitCenter
 * reads it back for both goals, and a successful possession copies it onto the host. A hit that
 * the superclass accepts triggers the "hit" animation and a random teleport with portal particles.
 */
package com.nortevia.entity;

import com.nortevia.network.packet.SpiritPossessionParticlesS2CPacket;
import com.nortevia.registry.ModSounds;
import com.nortevia.spirit.SpiritLevelData;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.FlyingMoveControl;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomFlyingGoal;
import net.minecraft.world.entity.ai.navigation.FlyingPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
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

public class WitchyGhostEntity extends Monster implements GeoEntity, IModeGeoEntity {
    /**
     * These four keys hold the ritual flag and the orbit centre's integer coordinates in the
     * entity's persistent data, so the centre lives as long as that data does.
     */
    public static final String RITUAL_GHOST_TAG = "iModeRitualGhost";
    public static final String ORBIT_X_TAG = "iModeRitualGhostOrbitX";
    public static final String ORBIT_Y_TAG = "iModeRitualGhostOrbitY";
    public static final String ORBIT_Z_TAG = "iModeRitualGhostOrbitZ";

    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.imode.witchy_ghost.idle_float");
    private static final RawAnimation FLOAT_FORWARD = RawAnimation.begin().thenLoop("animation.imode.witchy_ghost.float_forward");
    private static final RawAnimation HIT = RawAnimation.begin().thenPlay("animation.imode.witchy_ghost.hit");

    /**
     * The search box is grown by 2.5 times this value, which is 10 blocks. The final reach check
     * compares a squared distance with 16, which is this value squared.
     */
    private static final double POSSESSION_REACH = 4;

    private final AnimatableInstanceCache animationCache = GeckoLibUtil.createInstanceCache(this);
    /**
     * This drops by one on each call of m_8119_ while m_5776_ is false. The possession goal can
     * only start at zero, so a fresh ghost waits 160 calls, and it waits 300 after each attempt
     * ends.
     */
    private int possessionCooldown = 160;

    public WitchyGhostEntity(EntityType<? extends WitchyGhostEntity> type, Level level) {
        super(type, level);
        this.f_21342_ = new FlyingMoveControl(this, 16, true);
        this.m_20242_(true);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 22)
                .m_22268_(Attributes.f_22279_, 0.25)
                .m_22268_(Attributes.f_22280_, 0.36)
                .m_22268_(Attributes.f_22281_, 0)
                .m_22268_(Attributes.f_22277_, 18);
    }

    @Override
    protected PathNavigation m_6037_(Level level) {
        FlyingPathNavigation navigation = new FlyingPathNavigation(this, level);
        navigation.m_7008_(true);
        navigation.m_26443_(true);
        return navigation;
    }

    @Override
    protected void m_8099_() {
        // Possession and orbiting are registered at 0 and 1, ahead of the wandering and looking
        // goals at 4 to 6.
        this.f_21345_.m_25352_(0, new WitchyGhostPossessionGoal(this));
        this.f_21345_.m_25352_(1, new RitualOrbitGoal(this));
        this.f_21345_.m_25352_(4, new WaterAvoidingRandomFlyingGoal(this, 0.82));
        this.f_21345_.m_25352_(5, new LookAtPlayerGoal(this, Player.class, 12.0F));
        this.f_21345_.m_25352_(6, new RandomLookAroundGoal(this));
    }

    /**
     * Setting the flag enables RitualOrbitGoal and also makes a later possession copy this centre
     * onto the host.
     */
    public void setRitualOrbitCenter(BlockPos center) {
        this.getPersistentData().m_128379_(RITUAL_GHOST_TAG, true);
        this.getPersistentData().m_128405_(ORBIT_X_TAG, center.m_123341_());
        this.getPersistentData().m_128405_(ORBIT_Y_TAG, center.m_123342_());
        this.getPersistentData().m_128405_(ORBIT_Z_TAG, center.m_123343_());
    }

    /**
     * This returns null unless the flag is true, so coordinate keys alone never start orbiting.
     */
    private BlockPos ritualOrbitCenter() {
        if (!this.getPersistentData().m_128471_(RITUAL_GHOST_TAG)) return null;
        return new BlockPos(
                this.getPersistentData().m_128451_(ORBIT_X_TAG),
                this.getPersistentData().m_128451_(ORBIT_Y_TAG),
                this.getPersistentData().m_128451_(ORBIT_Z_TAG)
        );
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // m_20242_(true) is reapplied after the superclass call on every call, not only in the
        // constructor, so it holds even if something resets it.
        this.m_20242_(true);
        this.f_19789_ = 0;
        if (!this.m_9236_().m_5776_()) {
            // The target is cleared on every call here, so the ghost carries no m_6710_ target
            // from one call to the next.
            this.m_6710_(null);
            if (this.possessionCooldown > 0) this.possessionCooldown--;
            SpiritInteractionHelper.applyCandleSlow(this);
            SpiritInteractionHelper.correctFloatingSpiritAltitude(this);
        }
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        boolean hurt = super.m_6469_(source, amount);
        // Only a true result from the superclass, with m_5776_ false, triggers the animation and
        // the teleport. Rejected hits change nothing.
        if (hurt && !this.m_9236_().m_5776_()) {
            this.triggerAnim("main", "hit");
            this.teleportAwayFromHit();
        }
        return hurt;
    }

    /**
     * The method makes up to 12 tries. Each try picks a random angle, a horizontal distance of 10
     * + random*12 (10 to 22 blocks) and a height of 2 to 7 blocks above the ghost. For example,
     * angle 0 with a random value of 0.5 gives 16 blocks along +x. If every try fails, the ghost
     * stays where it is.
     */
    private void teleportAwayFromHit() {
        if (!(this.m_9236_() instanceof ServerLevel level)) return;
        Vec3 base = this.m_20182_();
        for (int i = 0; i < 12; i++) {
            double angle = this.f_19796_.m_188500_() * Math.PI * 2.0;
            double distance = 10.0 + this.f_19796_.m_188500_() * 12.0;
            BlockPos pos = BlockPos.m_274561_(
                    base.f_82479_ + Math.cos(angle) * distance,
                    base.f_82480_ + Mth.m_216263_(this.f_19796_, 2.0, 7.0),
                    base.f_82481_ + Math.sin(angle) * distance
            );
            // A spot is accepted only when both it and the block above pass m_46859_. The ghost
            // then lands at the block centre, raised by 0.25.
            if (level.m_46859_(pos) && level.m_46859_(pos.m_7494_())) {
                this.m_6021_(pos.m_123341_() + 0.5, pos.m_123342_() + 0.25, pos.m_123343_() + 0.5);
                this.m_21573_().m_26573_();
                SpiritInteractionHelper.sendPossessionParticles(level, SpiritPossessionParticlesS2CPacket.Kind.PORTAL,
                        this.m_20185_(), this.m_20227_(0.5), this.m_20189_(), 48, 0.4, 0.7, 0.4, 0.05);
                return;
            }
        }
    }

    @Override
    public boolean m_6779_(LivingEntity target) {
        return false;
    }

    @Override
    protected SoundEvent m_7515_() {
        return ModSounds.WITCHY_GHOST_AMBIENT.get();
    }

    @Override
    public int m_8100_() {
        return 300;
    }

    @Override
    protected SoundEvent m_7975_(DamageSource source) {
        return SoundEvents.f_12231_;
    }

    @Override
    protected SoundEvent m_5592_() {
        return null;
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The controller blends over 3 ticks. It loops FLOAT_FORWARD while moving and IDLE
        // otherwise. "hit" must keep matching the name passed to triggerAnim in m_6469_.
        controllers.add(new AnimationController<>(this, "main", 3, this::mainAnimation)
                .triggerableAnim("hit", HIT));
    }

    private PlayState mainAnimation(AnimationState<WitchyGhostEntity> state) {
        return state.setAndContinue(state.isMoving() ? FLOAT_FORWARD : IDLE);
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.animationCache;
    }

    @Override
    public String getGeoAssetName() {
        return "witchy_ghost";
    }

    @Override
    public float getModelYawOffset() {
        return 0;
    }

    @Override
    public float getModelScale() {
        return 0.62F;
    }

    @Override
    public boolean useTranslucentRender() {
        return true;
    }

    /**
     * Picks the nearest eligible mob, chases it for a fixed countdown, and possesses it only if
     * the ghost is close enough when the countdown runs out.
     */
    private static final class WitchyGhostPossessionGoal extends Goal {
        private final WitchyGhostEntity ghost;
        private Mob target;
        private int ticks;

        private WitchyGhostPossessionGoal(WitchyGhostEntity ghost) {
            this.ghost = ghost;
            this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
        }

        @Override
        public boolean m_8036_() {
            // Nothing happens while the cooldown is above zero. After that, the goal starts on
            // only 1 in 18 random rolls, the ones where the roll returns 0.
            if (this.ghost.possessionCooldown > 0 || this.ghost.m_217043_().m_188503_(18) != 0) return false;
            Mob best = null;
            double bestDistance = Double.MAX_VALUE;
            for (Mob candidate : this.ghost.m_9236_().m_6443_(Mob.class, this.ghost.m_20191_().m_82400_(POSSESSION_REACH * 2.5),
                    SpiritInteractionHelper::canBePossessedByWitchyGhost)) {
                double distance = this.ghost.m_20280_(candidate);
                // Each candidate must already pass canBePossessedByWitchyGhost. This line keeps
                // the smallest squared distance among mobs that are not blocked as a recent host
                // and that pass the m_21574_ check. On ties, the first mob found wins.
                if (distance < bestDistance && !SpiritLevelData.isRecentHostBlocked(this.ghost, candidate)
                        && this.ghost.m_21574_().m_148306_(candidate)) {
                    bestDistance = distance;
                    best = candidate;
                }
            }
            this.target = best;
            return this.target != null;
        }

        @Override
        public boolean m_8045_() {
            // The goal ends as soon as the countdown reaches zero, the target fails m_6084_, or
            // the target stops qualifying.
            return this.ticks > 0 && this.target != null && this.target.m_6084_()
                    && !SpiritLevelData.isRecentHostBlocked(this.ghost, this.target)
                    && SpiritInteractionHelper.canBePossessedByWitchyGhost(this.target);
        }

        @Override
        public void m_8056_() {
            // This sets the length of the wind-up. Stopping navigation drops any path left over
            // from wandering or orbiting.
            this.ticks = 32;
            this.ghost.m_21573_().m_26573_();
        }

        @Override
        public void m_8037_() {
            if (this.target == null) {
                this.ticks = 0;
                return;
            }
            this.ghost.m_21563_().m_24960_(this.target, 30, 30);
            this.ghost.m_21573_().m_5624_(this.target, 1.02);
            SpiritInteractionHelper.phaseToward(this.ghost, this.target, 1.02);
            // Possess only once the wind-up is over and the target is within reach (squared distance)
            if (--this.ticks > 0 || this.ghost.m_20280_(this.target) > 16) return;
            // This line is reached only on the call where ticks hits zero while the target is
            // within 4 blocks. If the ghost is farther away on that call, m_8045_ fails afterwards
            // and the goal ends without possessing. The possession is given the ghost's spirit
            // level.
            EvilSpiritPossessionHooks.addPossession(this.target, SpiritPossessionKind.WITCHY_GHOST, SpiritLevelData.level(this.ghost));
            BlockPos center = this.ghost.ritualOrbitCenter();
            if (center != null) {
                // The centre is copied under the host's own keys, so ritual orbiting can carry
                // over to the possessed mob.
                this.target.getPersistentData().m_128379_("iModeWitchyPossessionRitualOrbit", true);
                this.target.getPersistentData().m_128405_("iModeWitchyPossessionRitualX", center.m_123341_());
                this.target.getPersistentData().m_128405_("iModeWitchyPossessionRitualY", center.m_123342_());
                this.target.getPersistentData().m_128405_("iModeWitchyPossessionRitualZ", center.m_123343_());
            }
            if (this.ghost.m_9236_() instanceof ServerLevel level) {
                SpiritInteractionHelper.sendPossessionParticles(level, SpiritPossessionParticlesS2CPacket.Kind.WITCH,
                        this.target.m_20185_(), this.target.m_20227_(0.65), this.target.m_20189_(),
                        34, 0.35, 0.55, 0.35, 0.03);
            }
            // This call comes last, after the particles are sent at the target's position, so
            // nothing below reads the ghost's state.
            this.ghost.m_146870_();
        }

        @Override
        public void m_8041_() {
            // The value 300 is set whether or not the possession happened.
            this.ghost.possessionCooldown = 300;
            this.target = null;
            this.ticks = 0;
        }
    }

    /**
     * While a ritual centre is stored, the goal keeps sending the ghost to fresh random points on
     * a ring around that centre.
     */
    private static final class RitualOrbitGoal extends Goal {
        private final WitchyGhostEntity ghost;
        private int recalcTicks;

        private RitualOrbitGoal(WitchyGhostEntity ghost) {
            this.ghost = ghost;
            this.m_7021_(EnumSet.of(Goal.Flag.MOVE));
        }

        @Override
        public boolean m_8036_() {
            return this.ghost.ritualOrbitCenter() != null;
        }

        @Override
        public boolean m_8045_() {
            return this.m_8036_();
        }

        @Override
        public void m_8037_() {
            BlockPos center = this.ghost.ritualOrbitCenter();
            if (center == null) return;
            // The current path is kept until recalcTicks runs out. If m_26571_ returns true first,
            // a new point is chosen at once.
            if (this.recalcTicks-- > 0 && !this.ghost.m_21573_().m_26571_()) return;
            // The next re-pick comes 28 to 55 calls later.
            this.recalcTicks = 28 + this.ghost.m_217043_().m_188503_(28);
            // The angle advances 0.045 radians per f_19797_, plus up to 0.65 of jitter. For
            // example, f_19797_ = 200 gives 9.0 to 9.65 radians. The radius is 4.5 to 7.5 blocks
            // and the height is 2 to 5 blocks above the centre, measured from the block's middle.
            double angle = this.ghost.f_19797_ * 0.045 + this.ghost.m_217043_().m_188500_() * 0.65;
            double radius = 4.5 + this.ghost.m_217043_().m_188500_() * 3.0;
            double x = center.m_123341_() + 0.5 + Math.cos(angle) * radius;
            double y = center.m_123342_() + 2.0 + this.ghost.m_217043_().m_188500_() * 3.0;
            double z = center.m_123343_() + 0.5 + Math.sin(angle) * radius;
            this.ghost.m_21573_().m_26519_(x, y, z, 0.86);
        }
    }
}
