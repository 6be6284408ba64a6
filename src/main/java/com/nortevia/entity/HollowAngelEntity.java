/*
 * Drives a large flying boss mob on the server. It hovers in a bounded height band above the
 * heightmap, turns to face its target, and chooses one of six attacks based on squared distance
 * and cooldowns. Each m_8024_ call counts down the cooldowns and advances the timers for tears,
 * gaze, supernova and feathers. It then either holds idle flight when there is no live target, or
 * steers and starts at most one attack when no action lock is active. Starting an ability stores a
 * position, sends a packet to nearby players and sets a timer; the matching tick method later
 * damages players near that stored point and, for gaze and supernova, rewrites or destroys blocks.
 * Sixteen hitbox parts follow the body, GeckoLib plays animations triggered by name, and the
 * timers, cooldowns and impact positions are written to the saved tag.
 */
package com.nortevia.entity;

import com.nortevia.network.IModeNetworking;
import com.nortevia.network.packet.HollowAngelFeathersS2CPacket;
import com.nortevia.network.packet.HollowAngelGazeS2CPacket;
import com.nortevia.network.packet.HollowAngelShockwaveS2CPacket;
import com.nortevia.network.packet.HollowAngelSupernovaS2CPacket;
import com.nortevia.network.packet.HollowAngelTearsS2CPacket;
import com.nortevia.registry.ModSounds;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.FlyingMoveControl;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.navigation.FlyingPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.entity.PartEntity;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

public class HollowAngelEntity extends Monster implements GeoEntity, IModeGeoEntity {
    /**
     * ACTION_CONTROLLER must match the controller name used by triggerAnim in playActionAnimation
     * and m_6153_, otherwise triggered animations find no controller.
     */
    private static final String MOVEMENT_CONTROLLER = "hollow_angel_movement";
    private static final String ACTION_CONTROLLER = "hollow_angel_action";
    /**
     * The four cast animations share one clip, and WING_SLAM serves both the shockwave and melee
     * triggers. DEATH holds its last frame while m_6153_ counts toward removal.
     */
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.hollow_angel.iddle");
    private static final RawAnimation FLY = RawAnimation.begin().thenLoop("animation.hollow_angel.fly");
    private static final RawAnimation HOLLOW_FEATHERS = RawAnimation.begin().thenPlay("animation.hollow_angel.cast");
    private static final RawAnimation HOLLOW_TEARS = RawAnimation.begin().thenPlay("animation.hollow_angel.cast");
    private static final RawAnimation HOLLOW_GAZE = RawAnimation.begin().thenPlay("animation.hollow_angel.cast");
    private static final RawAnimation HOLLOW_SUPERNOVA = RawAnimation.begin().thenPlay("animation.hollow_angel.cast");
    private static final RawAnimation BEING_HIT = RawAnimation.begin().thenPlay("animation.hollow_angel.being_hit");
    private static final RawAnimation DEATH = RawAnimation.begin().thenPlayAndHold("animation.hollow_angel.death");
    private static final RawAnimation SPAWN = RawAnimation.begin().thenPlay("animation.hollow_angel.spawn");
    private static final RawAnimation WING_SLAM = RawAnimation.begin().thenPlay("animation.hollow_angel.wing_slam");

    /**
     * Cooldowns drop by one per m_8024_ call, and impact timers drop by one per call of their tick
     * methods, which m_8024_ also runs. The radii are compared squared in the damage filters, so
     * 40.0 becomes 1600 there.
     */
    private static final int HOLLOW_TEARS_COOLDOWN = 20 * 13;
    private static final int HOLLOW_TEARS_IMPACT_DELAY = 20 * 6;
    private static final double HOLLOW_TEARS_RADIUS = 40.0D;
    private static final float HOLLOW_TEARS_DAMAGE = 28.0F;
    private static final int HOLLOW_GAZE_COOLDOWN = 20 * 18;
    /**
     * The gaze timer starts at 40 + 140 = 180. The first strike lands at elapsed 40, then pulses
     * follow every 20 at elapsed 60 through 160, six in all.
     */
    private static final int HOLLOW_GAZE_CHARGE_DELAY = 40;
    private static final int HOLLOW_GAZE_BEAM_DURATION = 140;
    private static final int HOLLOW_GAZE_PULSE_INTERVAL = 20;
    private static final double HOLLOW_GAZE_RADIUS = 10.0D;
    private static final float HOLLOW_GAZE_DAMAGE = 10.0F;
    private static final int HOLLOW_SUPERNOVA_COOLDOWN = 20 * 60;
    /**
     * The supernova timer starts at 100 + 60 = 160. Detonation comes at elapsed 100, then pulses
     * every 10 at elapsed 110 through 150, five in all, before the timer ends at elapsed 159.
     */
    private static final int HOLLOW_SUPERNOVA_IMPACT_DELAY = 100;
    private static final int HOLLOW_SUPERNOVA_DETONATION_DURATION = 60;
    private static final int HOLLOW_SUPERNOVA_PULSE_INTERVAL = 10;
    private static final double HOLLOW_SUPERNOVA_RADIUS = 40.0D;
    private static final double HOLLOW_SUPERNOVA_SCORCH_RADIUS = 30.0D;
    private static final float HOLLOW_SUPERNOVA_DAMAGE = 42.0F;
    private static final float HOLLOW_SUPERNOVA_PULSE_DAMAGE = 8.0F;
    private static final int HOLLOW_FEATHERS_FLIGHT_DELAY = 30;
    private static final double HOLLOW_FEATHERS_DAMAGE_RADIUS = 3.25D;
    private static final float HOLLOW_FEATHERS_DAMAGE = 7.0F;
    private static final int HOLLOW_SHOCKWAVE_COOLDOWN = 110;
    private static final double HOLLOW_SHOCKWAVE_RADIUS = 10.0D;
    private static final float HOLLOW_SHOCKWAVE_DAMAGE = 8.0F;
    /**
     * These bound destroyHollowSupernovaBlocks: a 15-block horizontal radius and up to 9 layers
     * above and below the center, which the crater formula narrows further.
     */
    private static final double HOLLOW_SUPERNOVA_BLOCK_DESTROY_RADIUS = 15.0D;
    private static final int HOLLOW_SUPERNOVA_BLOCK_DESTROY_HEIGHT = 9;
    /**
     * These set the period of the wing-sound counter in tickFlightWingSound and the point in each
     * 32-call cycle where the wing sound plays.
     */
    private static final int FLY_ANIMATION_TICKS = 32;
    private static final int FLY_WING_BEAT_TICK = 14;
    /**
     * Also gates the supernova: it cannot start until f_19797_ exceeds 200.
     */
    private static final int AMBIENT_SOUND_INTERVAL_TICKS = 200;
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /**
     * m_8024_ sets this bar's progress to health over max health on every call; players join it
     * and leave it through m_6457_ and m_6452_.
     */
    private final ServerBossEvent bossEvent = new ServerBossEvent(m_5446_(), BossEvent.BossBarColor.WHITE, BossEvent.BossBarOverlay.PROGRESS);
    /**
     * This is the shared gap between any two attacks. Each attack start sets it to 140, 100, 85,
     * 50, 70 or 65, on top of that ability's own cooldown, and it is not saved.
     */
    private int attackCooldown;
    private int hollowTearsCooldown;
    private int hollowTearsImpactTimer;
    /**
     * Impact positions are captured when an ability starts and stay fixed while its timer runs, so
     * moving after the cast does not move the strike; each is set back to null when its timer
     * finishes.
     */
    private Vec3 hollowTearsImpactPos;
    private int hollowGazeCooldown;
    private int hollowGazeTimer;
    private Vec3 hollowGazeImpactPos;
    private int hollowSupernovaCooldown;
    private int hollowSupernovaTimer;
    private Vec3 hollowSupernovaImpactPos;
    private int hollowFeathersImpactTimer;
    private Vec3 hollowFeathersImpactPos;
    private int hollowShockwaveCooldown;
    private int playerKills;
    private int beingHitAnimationCooldown;
    /**
     * While this is above zero, m_8024_ skips attack selection and m_6469_ skips the hurt
     * animation; playActionAnimation only ever raises it.
     */
    private int actionAnimationLockTicks;
    /**
     * NaN marks an idle flight with no anchor yet. m_8024_ resets it to NaN whenever there is a
     * live target, so idle hovering re-seeds from the current ground height.
     */
    private double idleFlightAnchorY = Double.NaN;
    private boolean spawnAnimationPlayed;
    private boolean deathAnimationPlayed;
    /**
     * Counts consecutive enforceFlightCeiling calls spent above EMERGENCY_DESCENT_THRESHOLD;
     * reaching 40 while more than 34 blocks up allows the recovery teleport.
     */
    private int excessiveAltitudeTicks;
    private int flightWingSoundTick;

    /**
     * Each of the sixteen parts is built with this entity as parent. Array order sets each part's
     * id offset in m_20234_, and m_8119_ moves every part on each call through updateHitboxParts.
     */
    private final HollowAngelHitboxPart[] hitboxParts = new HollowAngelHitboxPart[] {
            new HollowAngelHitboxPart(this, "feet", 4.4F, 3.2F, 0.0D, 0.0D, 0.0D),
            new HollowAngelHitboxPart(this, "lower_legs", 4.6F, 4.0F, 0.0D, 2.7D, 0.0D),
            new HollowAngelHitboxPart(this, "upper_legs", 4.8F, 4.2F, 0.0D, 5.8D, 0.0D),
            new HollowAngelHitboxPart(this, "pelvis", 5.15F, 3.9F, 0.0D, 8.7D, 0.0D),
            new HollowAngelHitboxPart(this, "abdomen", 5.2F, 4.2F, 0.0D, 11.5D, 0.0D),
            new HollowAngelHitboxPart(this, "lower_chest", 5.4F, 4.2F, 0.0D, 14.5D, 0.0D),
            new HollowAngelHitboxPart(this, "upper_chest", 5.3F, 3.9F, 0.0D, 17.4D, -0.05D),
            new HollowAngelHitboxPart(this, "neck_head", 3.5F, 3.8F, 0.0D, 20.0D, -0.15D),
            new HollowAngelHitboxPart(this, "right_forearm", 2.25F, 5.1F, -3.3D, 7.4D, 0.0D),
            new HollowAngelHitboxPart(this, "left_forearm", 2.25F, 5.1F, 3.3D, 7.4D, 0.0D),
            new HollowAngelHitboxPart(this, "right_upper_arm", 2.45F, 5.3F, -3.55D, 11.4D, 0.0D),
            new HollowAngelHitboxPart(this, "left_upper_arm", 2.45F, 5.3F, 3.55D, 11.4D, 0.0D),
            new HollowAngelHitboxPart(this, "right_pauldron", 3.1F, 4.4F, -3.55D, 15.3D, -0.05D),
            new HollowAngelHitboxPart(this, "left_pauldron", 3.1F, 4.4F, 3.55D, 15.3D, -0.05D),
            new HollowAngelHitboxPart(this, "right_shoulder", 3.15F, 3.6F, -3.25D, 18.2D, -0.15D),
            new HollowAngelHitboxPart(this, "left_shoulder", 3.15F, 3.6F, 3.25D, 18.2D, -0.15D)
    };
    /**
     * In combat, the desired height is held between 7 and 18 blocks above the heightmap at the
     * boss's column. Above 24, both flight routines force a descent and enforceFlightCeiling acts.
     */
    private static final double MIN_HOVER_ABOVE_GROUND = 7.0D;
    private static final double MAX_HOVER_ABOVE_GROUND = 18.0D;
    private static final double EMERGENCY_DESCENT_THRESHOLD = 24.0D;

    public HollowAngelEntity(EntityType<? extends HollowAngelEntity> type, Level level) {
        // Gravity is turned off here and again on every m_8119_ and m_8024_ call, so a change made
        // elsewhere is undone on the next call.
        super(type, level);
        this.f_21364_ = 80;
        this.f_21342_ = new FlyingMoveControl(this, 24, true);
        this.m_20242_(true);
        this.m_21530_();
    }

    public static AttributeSupplier.Builder createAttributes() {
        // Values build on the Monster.m_33035_() builder, and each m_22268_ call sets one
        // attribute's base value.
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 360.0D)
                .m_22268_(Attributes.f_22281_, 11.0D)
                .m_22268_(Attributes.f_22279_, 0.34D)
                .m_22268_(Attributes.f_22280_, 0.48D)
                .m_22268_(Attributes.f_22284_, 18.0D)
                .m_22268_(Attributes.f_22285_, 8.0D)
                .m_22268_(Attributes.f_22278_, 0.9D)
                .m_22268_(Attributes.f_22277_, 64.0D);
    }

    @Override
    protected PathNavigation m_6037_(Level level) {
        FlyingPathNavigation navigation = new FlyingPathNavigation(this, level);
        navigation.m_26440_(false);
        navigation.m_7008_(true);
        navigation.m_26443_(true);
        return navigation;
    }

    @Override
    protected void m_8099_() {
        // Target choice comes from the two target goals: retaliation at priority 1, then the
        // nearest Player. m_8024_ reads the result through m_5448_() and acts only on a live
        // target.
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        this.f_21345_.m_25352_(6, new LookAtPlayerGoal(this, Player.class, 24.0F));
        this.f_21345_.m_25352_(7, new RandomLookAroundGoal(this));
        this.f_21346_.m_25352_(1, new HurtByTargetGoal(this));
        this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // The gravity flag and f_19789_ are reset after super on every call, so nothing set during
        // super carries over.
        this.m_20242_(true);
        this.f_19789_ = 0.0F;
        if (this.beingHitAnimationCooldown > 0) {
            this.beingHitAnimationCooldown--;
        }
        if (this.actionAnimationLockTicks > 0) {
            this.actionAnimationLockTicks--;
        }

        // The spawn animation runs once per entity, on the server only, and is skipped if the
        // entity is already dead. spawnAnimationPlayed is saved, so a reloaded boss does not
        // replay it, and the 80-call lock holds off every attack meanwhile.
        if (!this.spawnAnimationPlayed && !this.m_21224_() && this.m_9236_() instanceof ServerLevel serverLevel) {
            this.spawnAnimationPlayed = true;
            this.playActionAnimation("spawn", 80);
            this.playBossSound(serverLevel, this.m_20182_(), ModSounds.HOLLOW_ANGEL_SPAWN.get(), 1.5F);
        }

        // Parts are moved after super, so they track the body's position from this call.
        this.updateHitboxParts();
    }

    private void updateHitboxParts() {
        for (HollowAngelHitboxPart part : this.hitboxParts) {
            part.followParent();
        }
    }

    @Override
    public boolean m_6087_() {
        return true;
    }

    @Override
    public boolean m_6097_() {
        return true;
    }

    public boolean isMultipartEntity() {
        return true;
    }

    /**
     * Returns the live array rather than a copy, so callers see the same part objects this entity
     * moves and renumbers.
     */
    public PartEntity<?>[] getParts() {
        return this.hitboxParts;
    }

    /**
     * Gives the parts the parent id plus 1 through 16, in array order. For example, parent id 100
     * gives feet 101 and left_shoulder 116.
     */
    @Override
    public void m_20234_(int id) {
        super.m_20234_(id);
        for (int i = 0; i < this.hitboxParts.length; i++) {
            this.hitboxParts[i].m_20234_(id + i + 1);
        }
    }

    @Override
    public boolean m_142535_(float fallDistance, float multiplier, DamageSource source) {
        return false;
    }

    @Override
    protected void m_8024_() {
        super.m_8024_();
        this.m_20242_(true);
        this.f_19789_ = 0.0F;
        // Example: 90 of 360 health gives a bar at 0.25.
        this.bossEvent.m_142711_(this.m_21223_() / this.m_21233_());
        this.tickFlightWingSound();
        this.enforceFlightCeiling();

        LivingEntity target = this.m_5448_();
        if (this.attackCooldown > 0) {
            this.attackCooldown--;
        }
        if (this.hollowTearsCooldown > 0) {
            this.hollowTearsCooldown--;
        }
        if (this.hollowGazeCooldown > 0) {
            this.hollowGazeCooldown--;
        }
        if (this.hollowSupernovaCooldown > 0) {
            this.hollowSupernovaCooldown--;
        }
        if (this.hollowShockwaveCooldown > 0) {
            this.hollowShockwaveCooldown--;
        }
        this.tickHollowTearsImpact();
        this.tickHollowGazeBeam();
        this.tickHollowSupernova();
        this.tickHollowFeathersImpact();

        if (target == null || !target.m_6084_()) {
            this.maintainIdleFlight();
            return;
        }

        this.idleFlightAnchorY = Double.NaN;
        this.faceTargetHard(target);

        // Spacing uses X/Z only. Beyond 16 blocks it adds 0.22 toward the target, under 7 it adds
        // 0.10 away, and between 7 and 16 it adds nothing. The 0.01 floor avoids normalizing a
        // near-zero vector when the boss is directly above the target.
        Vec3 toTargetFlat = new Vec3(target.m_20185_() - this.m_20185_(), 0.0D, target.m_20189_() - this.m_20189_());
        double flatDist = Math.sqrt(toTargetFlat.m_82556_());
        Vec3 horizontal = Vec3.f_82478_;
        if (flatDist > 16.0D) {
            horizontal = toTargetFlat.m_82541_().m_82490_(0.22D);
        } else if (flatDist < 7.0D && flatDist > 0.01D) {
            horizontal = toTargetFlat.m_82541_().m_82490_(-0.10D);
        }

        double groundY = this.getGroundReferenceY();
        // Target eye height plus 7, held inside the hover band. Example: ground 64 and eye 66 give
        // 73, inside 71..82; eye 80 would give 87, lowered to 82.
        double desiredY = Mth.m_14008_(target.m_20188_() + 7.0D, groundY + MIN_HOVER_ABOVE_GROUND, groundY + MAX_HOVER_ABOVE_GROUND);
        double aboveGround = this.m_20186_() - groundY;
        // The push is proportional to the gap and limited to ±0.18: a gap of 10 blocks gives 0.75,
        // cut to 0.18, while a gap of 2 gives 0.15.
        double yPush = Mth.m_14008_((desiredY - this.m_20186_()) * 0.075D, -0.18D, 0.18D);
        // Above the emergency threshold, or within 18 of m_151558_(), the push becomes at least
        // 0.22 downward whatever the target's height.
        if (aboveGround > EMERGENCY_DESCENT_THRESHOLD || this.m_20186_() > this.m_9236_().m_151558_() - 18) {
            yPush = Math.min(yPush, -0.22D);
        }
        // Old velocity keeps 58% before this call's push is added, so a steady push settles rather
        // than growing: a constant 0.22 tends toward 0.22 / 0.42 ≈ 0.52.
        Vec3 current = this.m_20184_().m_82490_(0.58D);
        this.m_20256_(current.m_82520_(horizontal.f_82479_, yPush, horizontal.f_82481_));
        this.f_19812_ = true;

        double distanceSqr = this.m_20280_(target);
        // Steering always runs; only the attack choice waits out the action lock.
        if (this.actionAnimationLockTicks > 0) {
            return;
        }

        // Branches are tried in order, so at most one attack starts per call. Supernova, gaze and
        // tears each need attackCooldown and their own cooldown at zero, within 14–60, 10–50 and
        // 8–40 blocks compared squared; supernova also needs f_19797_ above 200.
        if (distanceSqr > 14.0D * 14.0D && distanceSqr < 60.0D * 60.0D && this.f_19797_ > AMBIENT_SOUND_INTERVAL_TICKS && this.attackCooldown <= 0 && this.hollowSupernovaCooldown <= 0 && this.m_9236_() instanceof ServerLevel serverLevel) {
            this.startHollowSupernova(serverLevel, target);
            this.attackCooldown = 140;
            this.hollowSupernovaCooldown = HOLLOW_SUPERNOVA_COOLDOWN;
        } else if (distanceSqr > 10.0D * 10.0D && distanceSqr < 50.0D * 50.0D && this.attackCooldown <= 0 && this.hollowGazeCooldown <= 0 && this.m_9236_() instanceof ServerLevel serverLevel) {
            this.startHollowGaze(serverLevel, target);
            this.attackCooldown = 100;
            this.hollowGazeCooldown = HOLLOW_GAZE_COOLDOWN;
        } else if (distanceSqr > 8.0D * 8.0D && distanceSqr < 40.0D * 40.0D && this.attackCooldown <= 0 && this.hollowTearsCooldown <= 0 && this.m_9236_() instanceof ServerLevel serverLevel) {
            this.startHollowTears(serverLevel, target);
            this.attackCooldown = 85;
            this.hollowTearsCooldown = HOLLOW_TEARS_COOLDOWN;
        } else if (distanceSqr > 18.0D && distanceSqr < 2200.0D && this.attackCooldown <= 0 && this.m_9236_() instanceof ServerLevel serverLevel) {
            this.startHollowFeathers(serverLevel, target);
            this.attackCooldown = 50;
        } else if (distanceSqr <= 10.0D * 10.0D && this.attackCooldown <= 0 && this.hollowShockwaveCooldown <= 0 && this.m_9236_() instanceof ServerLevel serverLevel) {
            this.startHollowShockwave(serverLevel, target);
            this.attackCooldown = 70;
            this.hollowShockwaveCooldown = HOLLOW_SHOCKWAVE_COOLDOWN;
        } else if (distanceSqr <= 18.0D && this.attackCooldown <= 0) {
            this.m_7327_(target);
            this.attackCooldown = 65;
        }
    }

    /**
     * Used when there is no live target. The anchor eases 10% toward ground + 10 each call, so
     * ground 64 with anchor 70 moves it to 71. A sine of amplitude 1.15 bobs the goal, the push is
     * limited to ±0.16, and a 0.018 circular drift is added to velocity damped to 78%.
     */
    private void maintainIdleFlight() {
        double groundY = this.getGroundReferenceY();
        double baseHoverY = groundY + 10.0D;
        // The first call without a target seeds the anchor at the base height instead of easing
        // from NaN.
        if (Double.isNaN(this.idleFlightAnchorY)) {
            this.idleFlightAnchorY = baseHoverY;
        } else {
            this.idleFlightAnchorY += (baseHoverY - this.idleFlightAnchorY) * 0.10D;
        }

        double hoverY = this.idleFlightAnchorY + (Math.sin(this.f_19797_ * 0.055D) * 1.15D);
        double aboveGround = this.m_20186_() - groundY;
        double yPush = Mth.m_14008_((hoverY - this.m_20186_()) * 0.07D, -0.16D, 0.16D);
        if (aboveGround > EMERGENCY_DESCENT_THRESHOLD || this.m_20186_() > this.m_9236_().m_151558_() - 18) {
            yPush = Math.min(yPush, -0.22D);
        }
        double driftX = Math.cos(this.f_19797_ * 0.025D) * 0.018D;
        double driftZ = Math.sin(this.f_19797_ * 0.025D) * 0.018D;
        Vec3 current = this.m_20184_().m_82490_(0.78D);
        this.m_20256_(current.m_82520_(driftX, yPush, driftZ));
        this.f_19812_ = true;
    }

    /**
     * Returns the top of the MOTION_BLOCKING_NO_LEAVES heightmap at the floored X/Z, so leaves do
     * not count as ground; every hover height in this class is measured from this value.
     */
    private double getGroundReferenceY() {
        int x = Mth.m_14107_(this.m_20185_());
        int z = Mth.m_14107_(this.m_20189_());
        return this.m_9236_().m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
    }

    /**
     * Acts only above 24 blocks over ground. It cuts horizontal speed to 45%, makes vertical speed
     * at least 0.38 downward (0.65 beyond 40 blocks) and calls m_26573_ on the navigation.
     * Returning to 24 or below resets the counter, so the teleport needs 40 uninterrupted calls
     * over the threshold.
     */
    private void enforceFlightCeiling() {
        double groundY = this.getGroundReferenceY();
        double aboveGround = this.m_20186_() - groundY;
        if (aboveGround <= EMERGENCY_DESCENT_THRESHOLD) {
            this.excessiveAltitudeTicks = 0;
            return;
        }

        this.excessiveAltitudeTicks++;
        Vec3 motion = this.m_20184_();
        double descentSpeed = aboveGround > 40.0D ? -0.65D : -0.38D;
        this.m_20334_(motion.f_82479_ * 0.45D, Math.min(motion.f_82480_, descentSpeed), motion.f_82481_ * 0.45D);
        this.f_19812_ = true;
        this.m_21573_().m_26573_();

        // The bounding box is shifted straight to ground + 11, and the teleport happens only if
        // m_45756_ accepts that box; otherwise the forced descent just continues. Example: ground
        // 64 at y 100 tests the box shifted by 75 − 100 = −25.
        if (this.excessiveAltitudeTicks >= 40 && aboveGround > 34.0D) {
            double recoveryY = groundY + 11.0D;
            AABB recoveryBox = this.m_20191_().m_82386_(0.0D, recoveryY - this.m_20186_(), 0.0D);
            if (this.m_9236_().m_45756_(this, recoveryBox)) {
                this.m_6021_(this.m_20185_(), recoveryY, this.m_20189_());
                this.m_20256_(Vec3.f_82478_);
                // Re-anchoring idle flight at the landing height means hovering continues from
                // there.
                this.idleFlightAnchorY = recoveryY;
                this.excessiveAltitudeTicks = 0;
            }
        }
    }

    /**
     * The lock takes the larger of the current and requested values, so 60 remaining and a request
     * of 48 keeps 60.
     */
    private void playActionAnimation(String triggerName, int lockTicks) {
        this.actionAnimationLockTicks = Math.max(this.actionAnimationLockTicks, lockTicks);
        this.triggerAnim(ACTION_CONTROLLER, triggerName);
    }

    /**
     * The counter runs 1..32 while the boss is airborne or moving and plays the wing sound at 14
     * in each cycle, for example on calls 14, 46 and 78 of a flight. Death, an action lock, or
     * standing still on the ground resets it to 0, so the beat restarts at the next cycle.
     */
    private void tickFlightWingSound() {
        boolean flyAnimationActive = !this.m_20096_() || this.m_20184_().m_82556_() > 0.0001D;
        if (this.m_21224_() || this.actionAnimationLockTicks > 0 || !flyAnimationActive) {
            this.flightWingSoundTick = 0;
            return;
        }

        this.flightWingSoundTick++;
        if (this.flightWingSoundTick == FLY_WING_BEAT_TICK && this.m_9236_() instanceof ServerLevel serverLevel) {
            this.playBossSound(serverLevel, this.m_20182_(), ModSounds.HOLLOW_ANGEL_WING.get(), 1.25F);
        }
        if (this.flightWingSoundTick >= FLY_ANIMATION_TICKS) {
            this.flightWingSoundTick = 0;
        }
    }

    /**
     * Plays at the block containing the position, using this entity's sound source at pitch 1.0;
     * the null player means no listener is excluded.
     */
    private void playBossSound(ServerLevel server, Vec3 position, net.minecraft.sounds.SoundEvent sound, float volume) {
        server.m_5594_(null, BlockPos.m_274446_(position), sound, this.m_5720_(), volume, 1.0F);
    }

    /**
     * Strikes at once with no timer. It hits every live LivingEntity other than this one and other
     * HollowAngelEntity instances within 10 blocks in full 3D, inside a query box reaching 3
     * blocks above and below the boss's own box. Each takes 8 damage, an outward push of 1.25 with
     * 0.55 up, and a 45-tick MobEffects.f_19597_ effect.
     */
    private void startHollowShockwave(ServerLevel server, LivingEntity target) {
        this.playActionAnimation("hollow_shockwave", 48);
        Vec3 center = this.m_20182_();
        IModeNetworking.sendToAllNear(server, this.m_20183_(), 58.0D, new HollowAngelShockwaveS2CPacket(center));

        var area = this.m_20191_().m_82377_(HOLLOW_SHOCKWAVE_RADIUS, 3.0D, HOLLOW_SHOCKWAVE_RADIUS);
        for (LivingEntity victim : server.m_6443_(LivingEntity.class, area, entity -> entity.m_6084_() && entity != this && !(entity instanceof HollowAngelEntity) && entity.m_20280_(this) <= HOLLOW_SHOCKWAVE_RADIUS * HOLLOW_SHOCKWAVE_RADIUS)) {
            victim.m_6469_(server.m_269111_().m_269425_(), HOLLOW_SHOCKWAVE_DAMAGE);
            Vec3 push = victim.m_20182_().m_82546_(center);
            // A victim within about 0.03 blocks of the center is damaged but not pushed.
            if (push.m_82556_() > 0.001D) {
                Vec3 motion = push.m_82541_().m_82490_(1.25D);
                victim.m_5997_(motion.f_82479_, 0.55D, motion.f_82481_);
                victim.f_19864_ = true;
            }
            victim.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 45, 0, false, true, true));
        }
        this.playBossSound(server, center, ModSounds.HOLLOW_ANGEL_HOLLOW_SHOCKWAVE.get(), 1.5F);
        server.m_8767_(ParticleTypes.f_123747_, this.m_20185_(), this.m_20186_() + 1.5D, this.m_20189_(), 1, 0.0D, 0.0D, 0.0D, 0.0D);
    }

    /**
     * Aim is fixed at launch. The target's eye position less 0.45 is stored and struck 30 calls
     * later, so a target that moves away in that time is missed. The packet reaches players within
     * 96 of the target point, and particles appear 0.7 along the launch line from the boss's eye
     * less 0.25.
     */
    private void startHollowFeathers(ServerLevel server, LivingEntity target) {
        this.playActionAnimation("hollow_feathers", 60);
        Vec3 bossPos = this.m_146892_().m_82520_(0.0D, -0.25D, 0.0D);
        Vec3 targetPos = target.m_146892_().m_82520_(0.0D, -0.45D, 0.0D);
        this.hollowFeathersImpactPos = targetPos;
        this.hollowFeathersImpactTimer = HOLLOW_FEATHERS_FLIGHT_DELAY;
        BlockPos focus = BlockPos.m_274446_(targetPos);
        IModeNetworking.sendToAllNear(server, focus, 96.0D, new HollowAngelFeathersS2CPacket(bossPos, targetPos));
        this.playBossSound(server, bossPos, ModSounds.HOLLOW_ANGEL_HOLLOW_FEATHERS.get(), 1.25F);
        Vec3 direction = targetPos.m_82546_(bossPos);
        // When the two points nearly coincide, the direction stays unnormalized, so the particle
        // offset is tiny.
        if (direction.m_82556_() > 0.001D) {
            direction = direction.m_82541_();
        }
        server.m_8767_(ParticleTypes.f_123810_, bossPos.f_82479_ + direction.f_82479_ * 0.7D, bossPos.f_82480_ + direction.f_82480_ * 0.7D, bossPos.f_82481_ + direction.f_82481_ * 0.7D, 18, 0.24D, 0.24D, 0.24D, 0.02D);
    }

    /**
     * Damages players only, when their position is within 3.25 blocks of the stored point in 3D
     * (10.5625 squared). The query box only pre-selects candidates. Each hit player takes 7 damage
     * and a 35-tick MobEffects.f_19597_ effect, and the position is cleared after the strike.
     */
    private void tickHollowFeathersImpact() {
        if (this.hollowFeathersImpactTimer <= 0) {
            return;
        }

        this.hollowFeathersImpactTimer--;
        if (this.hollowFeathersImpactTimer <= 0 && this.hollowFeathersImpactPos != null && this.m_9236_() instanceof ServerLevel server) {
            var area = new AABB(
                    this.hollowFeathersImpactPos.f_82479_ - HOLLOW_FEATHERS_DAMAGE_RADIUS,
                    this.hollowFeathersImpactPos.f_82480_ - 2.5D,
                    this.hollowFeathersImpactPos.f_82481_ - HOLLOW_FEATHERS_DAMAGE_RADIUS,
                    this.hollowFeathersImpactPos.f_82479_ + HOLLOW_FEATHERS_DAMAGE_RADIUS,
                    this.hollowFeathersImpactPos.f_82480_ + 2.5D,
                    this.hollowFeathersImpactPos.f_82481_ + HOLLOW_FEATHERS_DAMAGE_RADIUS
            );
            for (Player player : server.m_6443_(Player.class, area, player -> player.m_6084_() && !player.m_5833_() && player.m_20182_().m_82557_(this.hollowFeathersImpactPos) <= HOLLOW_FEATHERS_DAMAGE_RADIUS * HOLLOW_FEATHERS_DAMAGE_RADIUS)) {
                player.m_6469_(server.m_269111_().m_269425_(), HOLLOW_FEATHERS_DAMAGE);
                player.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 35, 0));
            }
            server.m_8767_(ParticleTypes.f_123746_, this.hollowFeathersImpactPos.f_82479_, this.hollowFeathersImpactPos.f_82480_, this.hollowFeathersImpactPos.f_82481_, 30, 1.1250D * 1.3D, 0.35D, 1.1250D * 1.3D, 0.03D);
            this.hollowFeathersImpactPos = null;
        }
    }

    /**
     * Captures the target's position, warns players within 88 of it with a packet and plays the
     * sound there. The strike comes 120 calls later in detonateHollowTears, while the particles
     * rise from the boss's eye height rather than at the target.
     */
    private void startHollowTears(ServerLevel server, LivingEntity target) {
        this.playActionAnimation("hollow_tears", 60);
        this.hollowTearsImpactPos = target.m_20182_();
        this.hollowTearsImpactTimer = HOLLOW_TEARS_IMPACT_DELAY;
        BlockPos focus = BlockPos.m_274446_(this.hollowTearsImpactPos);
        IModeNetworking.sendToAllNear(server, focus, 88.0D, new HollowAngelTearsS2CPacket(this.hollowTearsImpactPos));
        this.playBossSound(server, this.hollowTearsImpactPos, ModSounds.HOLLOW_ANGEL_HOLLOW_TEARS.get(), 1.5F);
        server.m_8767_(ParticleTypes.f_123746_, this.m_20185_(), this.m_20188_(), this.m_20189_(), 36, 1.1D, 0.7D, 1.1D, 0.02D);
    }

    /**
     * Sets the combined 160-call timer, plays the charge sound at the target point at volume 2.5
     * and sends the packet to players within 136 of it. No block is touched until
     * tickHollowSupernova reaches elapsed 100.
     */
    private void startHollowSupernova(ServerLevel server, LivingEntity target) {
        this.playActionAnimation("hollow_supernova", 60);
        this.hollowSupernovaImpactPos = target.m_20182_();
        this.hollowSupernovaTimer = HOLLOW_SUPERNOVA_IMPACT_DELAY + HOLLOW_SUPERNOVA_DETONATION_DURATION;
        BlockPos focus = BlockPos.m_274446_(this.hollowSupernovaImpactPos);
        IModeNetworking.sendToAllNear(server, focus, 136.0D, new HollowAngelSupernovaS2CPacket(this.hollowSupernovaImpactPos));
        this.playBossSound(server, this.hollowSupernovaImpactPos, ModSounds.HOLLOW_ANGEL_HOLLOW_SUPERNOVA_CHARGE.get(), 2.5F);
        server.m_8767_(ParticleTypes.f_123810_, this.m_20185_(), this.m_20188_(), this.m_20189_(), 48, 1.5D, 0.9D, 1.5D, 0.03D);
    }

    /**
     * Unlike the other starts, this plays no sound; the gaze sound comes with the first strike in
     * tickHollowGazeBeam.
     */
    private void startHollowGaze(ServerLevel server, LivingEntity target) {
        this.playActionAnimation("hollow_gaze", 60);
        this.hollowGazeImpactPos = target.m_20182_();
        this.hollowGazeTimer = HOLLOW_GAZE_CHARGE_DELAY + HOLLOW_GAZE_BEAM_DURATION;
        BlockPos focus = BlockPos.m_274446_(this.hollowGazeImpactPos);
        IModeNetworking.sendToAllNear(server, focus, 90.0D, new HollowAngelGazeS2CPacket(this.hollowGazeImpactPos));
        server.m_8767_(ParticleTypes.f_123810_, this.m_20185_(), this.m_20188_(), this.m_20189_(), 28, 0.8D, 0.6D, 0.8D, 0.02D);
    }

    /**
     * elapsed is computed before the decrement, so the first call after the start sees 0. Timer
     * 160 gives elapsed 0, timer 60 gives 100 and the detonation, and timer 50 gives the first
     * pulse at 110. After the call that brings the timer to 0 (elapsed 159), the position is
     * cleared.
     */
    private void tickHollowSupernova() {
        if (this.hollowSupernovaTimer <= 0) {
            return;
        }

        int totalDuration = HOLLOW_SUPERNOVA_IMPACT_DELAY + HOLLOW_SUPERNOVA_DETONATION_DURATION;
        int elapsed = totalDuration - this.hollowSupernovaTimer;
        this.hollowSupernovaTimer--;

        if (this.hollowSupernovaImpactPos != null && this.m_9236_() instanceof ServerLevel server) {
            if (elapsed == HOLLOW_SUPERNOVA_IMPACT_DELAY) {
                this.playBossSound(server, this.hollowSupernovaImpactPos, ModSounds.HOLLOW_ANGEL_HOLLOW_SUPERNOVA_DETONATE.get(), 2.5F);
                // Blocks are destroyed first, so the scorch pass finds the crater floor as the
                // surface. The crater reaches at most 7 below the center, inside the surface
                // search's 10-block window, and players take the blast last.
                this.destroyHollowSupernovaBlocks(server, this.hollowSupernovaImpactPos);
                this.scorchHollowSupernovaArea(server, this.hollowSupernovaImpactPos);
                this.detonateHollowSupernova(server, this.hollowSupernovaImpactPos);
            } else if (elapsed > HOLLOW_SUPERNOVA_IMPACT_DELAY && (elapsed - HOLLOW_SUPERNOVA_IMPACT_DELAY) % HOLLOW_SUPERNOVA_PULSE_INTERVAL == 0) {
                this.pulseHollowSupernovaDamage(server, this.hollowSupernovaImpactPos);
            }
        }

        if (this.hollowSupernovaTimer <= 0) {
            this.hollowSupernovaImpactPos = null;
        }
    }

    /**
     * A block qualifies when (h/15)² + 1.45·(|dy|/9)² ≤ 1 and is then removed with probability 1 −
     * 0.72·shape, never below 0.18. Example: dx 9, dz 0, dy 3 gives 0.36 + 0.161 = 0.521 and a
     * chance of about 0.625, while the exact center gives 1. The 1.45 weight limits even the
     * center column to |dy| ≤ 7.
     */
    private void destroyHollowSupernovaBlocks(ServerLevel server, Vec3 center) {
        BlockPos centerPos = BlockPos.m_274446_(center);
        int radius = Mth.m_14165_(HOLLOW_SUPERNOVA_BLOCK_DESTROY_RADIUS);
        int height = HOLLOW_SUPERNOVA_BLOCK_DESTROY_HEIGHT;
        double radiusSqr = HOLLOW_SUPERNOVA_BLOCK_DESTROY_RADIUS * HOLLOW_SUPERNOVA_BLOCK_DESTROY_RADIUS;

        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                double horizontalSqr = dx * dx + dz * dz;
                if (horizontalSqr > radiusSqr) {
                    continue;
                }

                double horizontalFalloff = Math.sqrt(horizontalSqr) / HOLLOW_SUPERNOVA_BLOCK_DESTROY_RADIUS;
                for (int dy = height; dy >= -height; dy--) {
                    double verticalFalloff = (double) Math.abs(dy) / (double) height;
                    double craterShape = horizontalFalloff * horizontalFalloff + (verticalFalloff * verticalFalloff * 1.45D);
                    if (craterShape > 1.0D) {
                        continue;
                    }

                    BlockPos destroyPos = centerPos.m_7918_(dx, dy, dz);
                    BlockState state = server.m_8055_(destroyPos);
                    if (!this.canSupernovaDestroy(server, destroyPos, state)) {
                        continue;
                    }

                    double chance = Mth.m_14008_(1.0D - (craterShape * 0.72D), 0.18D, 1.0D);
                    if (this.f_19796_.m_188500_() <= chance) {
                        // Removed without dropping items, credited to this entity.
                        server.m_46953_(destroyPos, false, this);
                    }
                }
            }
        }
    }

    /**
     * Refuses air, any state holding a fluid, any position with a block entity, and blocks whose
     * destroy speed is negative or above 50; every other block in the crater may be broken.
     */
    private boolean canSupernovaDestroy(ServerLevel server, BlockPos pos, BlockState state) {
        if (state.m_60795_()) {
            return false;
        }
        FluidState fluidState = state.m_60819_();
        if (!fluidState.m_76178_()) {
            return false;
        }
        if (server.m_7702_(pos) != null) {
            return false;
        }

        float destroySpeed = state.m_60800_(server, pos);
        return destroySpeed >= 0.0F && destroySpeed <= 50.0F;
    }

    /**
     * Hits players in a 40-block horizontal circle, from 12 below to 32 above the point. Damage is
     * 42 times a falloff of 1 − 0.55·d/40, held within 0.45..1: 42 at the center, about 30.45 at
     * 20 blocks and 18.9 at the edge. Each hit player then gets m_20254_(10), three effects and an
     * outward push of 1.35 with 0.7 up.
     */
    private void detonateHollowSupernova(ServerLevel server, Vec3 center) {
        var area = new AABB(
                center.f_82479_ - HOLLOW_SUPERNOVA_RADIUS,
                center.f_82480_ - 12.0D,
                center.f_82481_ - HOLLOW_SUPERNOVA_RADIUS,
                center.f_82479_ + HOLLOW_SUPERNOVA_RADIUS,
                center.f_82480_ + 32.0D,
                center.f_82481_ + HOLLOW_SUPERNOVA_RADIUS
        );

        for (Player player : server.m_6443_(Player.class, area, player -> player.m_6084_() && !player.m_5833_() && this.distanceToCenterSqr(player, center) <= HOLLOW_SUPERNOVA_RADIUS * HOLLOW_SUPERNOVA_RADIUS)) {
            double distance = Math.sqrt(this.distanceToCenterSqr(player, center));
            float falloff = (float) Mth.m_14008_(1.0D - (distance / HOLLOW_SUPERNOVA_RADIUS) * 0.55D, 0.45D, 1.0D);
            player.m_6469_(server.m_269111_().m_269425_(), HOLLOW_SUPERNOVA_DAMAGE * falloff);
            player.m_20254_(10);
            player.m_7292_(new MobEffectInstance(MobEffects.f_19610_, 120, 0));
            player.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 160, 2));
            player.m_7292_(new MobEffectInstance(MobEffects.f_19615_, 120, 1));
            Vec3 blast = player.m_20182_().m_82546_(center);
            if (blast.m_82556_() > 0.001D) {
                Vec3 motion = blast.m_82541_().m_82490_(1.35D);
                player.m_5997_(motion.f_82479_, 0.7D, motion.f_82481_);
                player.f_19864_ = true;
            }
        }

        server.m_8767_(ParticleTypes.f_123747_, center.f_82479_, center.f_82480_ + 1.0D, center.f_82481_, 2, 0.0D, 0.0D, 0.0D, 0.0D);
        server.m_8767_(ParticleTypes.f_123812_, center.f_82479_, center.f_82480_ + 0.8D, center.f_82481_, 1, 0.0D, 0.0D, 0.0D, 0.0D);
        server.m_8767_(ParticleTypes.f_123745_, center.f_82479_, center.f_82480_ + 1.0D, center.f_82481_, 160, 14.0D, 1.8D, 14.0D, 0.04D);
    }

    /**
     * Each of the five pulses deals a flat 8 with no falloff to players in the same 40-block
     * circle, from 10 below to 24 above. It also gives m_20254_(3) and a 45-tick
     * MobEffects.f_19597_ effect at amplifier 1.
     */
    private void pulseHollowSupernovaDamage(ServerLevel server, Vec3 center) {
        var area = new AABB(
                center.f_82479_ - HOLLOW_SUPERNOVA_RADIUS,
                center.f_82480_ - 10.0D,
                center.f_82481_ - HOLLOW_SUPERNOVA_RADIUS,
                center.f_82479_ + HOLLOW_SUPERNOVA_RADIUS,
                center.f_82480_ + 24.0D,
                center.f_82481_ + HOLLOW_SUPERNOVA_RADIUS
        );

        for (Player player : server.m_6443_(Player.class, area, player -> player.m_6084_() && !player.m_5833_() && this.distanceToCenterSqr(player, center) <= HOLLOW_SUPERNOVA_RADIUS * HOLLOW_SUPERNOVA_RADIUS)) {
            player.m_6469_(server.m_269111_().m_269425_(), HOLLOW_SUPERNOVA_PULSE_DAMAGE);
            player.m_20254_(3);
            player.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 45, 1));
        }

        server.m_8767_(ParticleTypes.f_123755_, center.f_82479_, center.f_82480_ + 0.8D, center.f_82481_, 70, 14.0D, 0.7D, 14.0D, 0.02D);
    }

    /**
     * Rewrites the surface of each column within 30 blocks (dx² + dz² ≤ 900). Replaceable non-air
     * above the surface is cleared, air above gets Blocks.f_50083_ with an 8% chance, and the
     * surface becomes Blocks.f_50546_. Flag 3 updates neighbours and clients, and columns without
     * burnable ground in the search window are skipped.
     */
    private void scorchHollowSupernovaArea(ServerLevel server, Vec3 center) {
        BlockPos centerPos = BlockPos.m_274446_(center);
        int radius = Mth.m_14165_(HOLLOW_SUPERNOVA_SCORCH_RADIUS);
        int radiusSqr = radius * radius;

        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                if (dx * dx + dz * dz > radiusSqr) {
                    continue;
                }

                BlockPos surface = this.findHollowGazeSurface(server, centerPos.m_7918_(dx, 0, dz));
                if (surface == null) {
                    continue;
                }

                BlockPos above = surface.m_7494_();
                BlockState aboveState = server.m_8055_(above);
                if (!aboveState.m_60795_() && aboveState.m_247087_()) {
                    server.m_7731_(above, Blocks.f_50016_.m_49966_(), 3);
                } else if (aboveState.m_60795_() && this.f_19796_.m_188501_() < 0.08F) {
                    server.m_7731_(above, Blocks.f_50083_.m_49966_(), 3);
                }
                server.m_7731_(surface, Blocks.f_50546_.m_49966_(), 3);
            }
        }
    }

    /**
     * Uses the same elapsed scheme as the supernova over 180 calls. At elapsed 40 the sound plays
     * and the first strike uses multiplier 1.25 (12.5 damage); every 20 calls after that, up to
     * elapsed 160, a 1.0 strike deals 10. Each strike re-scorches the area, and scorched ground
     * stays on the burnable list.
     */
    private void tickHollowGazeBeam() {
        if (this.hollowGazeTimer <= 0) {
            return;
        }

        int totalDuration = HOLLOW_GAZE_CHARGE_DELAY + HOLLOW_GAZE_BEAM_DURATION;
        int elapsed = totalDuration - this.hollowGazeTimer;
        this.hollowGazeTimer--;

        if (this.hollowGazeImpactPos != null && this.m_9236_() instanceof ServerLevel server) {
            if (elapsed == HOLLOW_GAZE_CHARGE_DELAY) {
                this.playBossSound(server, this.hollowGazeImpactPos, ModSounds.HOLLOW_ANGEL_HOLLOW_GAZE.get(), 0.85F);
                this.scorchHollowGazeArea(server, this.hollowGazeImpactPos);
                this.pulseHollowGazeDamage(server, this.hollowGazeImpactPos, 1.25F);
            } else if (elapsed > HOLLOW_GAZE_CHARGE_DELAY && (elapsed - HOLLOW_GAZE_CHARGE_DELAY) % HOLLOW_GAZE_PULSE_INTERVAL == 0) {
                this.scorchHollowGazeArea(server, this.hollowGazeImpactPos);
                this.pulseHollowGazeDamage(server, this.hollowGazeImpactPos, 1.0F);
            }
        }

        if (this.hollowGazeTimer <= 0) {
            this.hollowGazeImpactPos = null;
        }
    }

    /**
     * Players within a 10-block horizontal circle, from 6 below to 16 above the point, take 10
     * times the multiplier, m_20254_(4) and two effects; particles spread ±4.5 around the point.
     */
    private void pulseHollowGazeDamage(ServerLevel server, Vec3 center, float multiplier) {
        var area = new AABB(
                center.f_82479_ - HOLLOW_GAZE_RADIUS,
                center.f_82480_ - 6.0D,
                center.f_82481_ - HOLLOW_GAZE_RADIUS,
                center.f_82479_ + HOLLOW_GAZE_RADIUS,
                center.f_82480_ + 16.0D,
                center.f_82481_ + HOLLOW_GAZE_RADIUS
        );

        for (Player player : server.m_6443_(Player.class, area, player -> player.m_6084_() && !player.m_5833_() && this.distanceToCenterSqr(player, center) <= HOLLOW_GAZE_RADIUS * HOLLOW_GAZE_RADIUS)) {
            player.m_6469_(server.m_269111_().m_269425_(), HOLLOW_GAZE_DAMAGE * multiplier);
            player.m_20254_(4);
            player.m_7292_(new MobEffectInstance(MobEffects.f_19610_, 45, 0));
            player.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 60, 1));
        }

        server.m_8767_(ParticleTypes.f_123745_, center.f_82479_, center.f_82480_ + 0.4D, center.f_82481_, 70, 4.5D, 0.35D, 4.5D, 0.02D);
    }

    /**
     * Works like the supernova scorch but over a 10-block circle (dx² + dz² ≤ 100), and never
     * places Blocks.f_50083_.
     */
    private void scorchHollowGazeArea(ServerLevel server, Vec3 center) {
        BlockPos centerPos = BlockPos.m_274446_(center);
        int radius = Mth.m_14165_(HOLLOW_GAZE_RADIUS);
        int radiusSqr = radius * radius;

        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                if (dx * dx + dz * dz > radiusSqr) {
                    continue;
                }

                BlockPos surface = this.findHollowGazeSurface(server, centerPos.m_7918_(dx, 0, dz));
                if (surface == null) {
                    continue;
                }

                BlockPos above = surface.m_7494_();
                BlockState aboveState = server.m_8055_(above);
                if (!aboveState.m_60795_() && aboveState.m_247087_()) {
                    server.m_7731_(above, Blocks.f_50016_.m_49966_(), 3);
                }
                server.m_7731_(surface, Blocks.f_50546_.m_49966_(), 3);
            }
        }
    }

    /**
     * Scans one column top down, from 4 above to 10 below the given Y, and returns the first
     * burnable block whose block above is air or replaceable, else null. Both ends are clamped to
     * m_141937_() + 1 .. m_151558_() − 2, so the lookup of the block above stays inside that
     * range. Example: Y 64 checks 68 down to 54, fifteen positions.
     */
    private BlockPos findHollowGazeSurface(ServerLevel server, BlockPos column) {
        int topY = Mth.m_14045_(column.m_123342_() + 4, server.m_141937_() + 1, server.m_151558_() - 2);
        int bottomY = Mth.m_14045_(column.m_123342_() - 10, server.m_141937_() + 1, server.m_151558_() - 2);
        for (int y = topY; y >= bottomY; y--) {
            BlockPos pos = new BlockPos(column.m_123341_(), y, column.m_123343_());
            BlockState state = server.m_8055_(pos);
            BlockState above = server.m_8055_(pos.m_7494_());
            if (this.isHollowGazeBurnableGround(state) && (above.m_60795_() || above.m_247087_())) {
                return pos;
            }
        }
        return null;
    }

    private boolean isHollowGazeBurnableGround(BlockState state) {
        // Accepts six blocks, including Blocks.f_50546_, which the scorch routines place, so a
        // scorched column is found again by later passes.
        return state.m_60713_(Blocks.f_50440_) || state.m_60713_(Blocks.f_50493_) || state.m_60713_(Blocks.f_50546_) || state.m_60713_(Blocks.f_152549_) || state.m_60713_(Blocks.f_50599_) || state.m_60713_(Blocks.f_50195_);
    }

    /**
     * Counts down 120 calls and detonates exactly once when the timer reaches 0, then clears the
     * position.
     */
    private void tickHollowTearsImpact() {
        if (this.hollowTearsImpactTimer <= 0) {
            return;
        }

        this.hollowTearsImpactTimer--;
        if (this.hollowTearsImpactTimer == 0 && this.hollowTearsImpactPos != null && this.m_9236_() instanceof ServerLevel server) {
            this.detonateHollowTears(server, this.hollowTearsImpactPos);
            this.hollowTearsImpactPos = null;
        }
    }

    /**
     * Players within a 40-block horizontal circle, from 8 below to 12 above, take a flat 28 and
     * three effects. They are pulled 0.45 toward the point with 0.25 up, the opposite of the
     * outward push used by the shockwave and supernova.
     */
    private void detonateHollowTears(ServerLevel server, Vec3 center) {
        var area = new AABB(
                center.f_82479_ - HOLLOW_TEARS_RADIUS,
                center.f_82480_ - 8.0D,
                center.f_82481_ - HOLLOW_TEARS_RADIUS,
                center.f_82479_ + HOLLOW_TEARS_RADIUS,
                center.f_82480_ + 12.0D,
                center.f_82481_ + HOLLOW_TEARS_RADIUS
        );

        for (Player player : server.m_6443_(Player.class, area, player -> player.m_6084_() && !player.m_5833_() && this.distanceToCenterSqr(player, center) <= HOLLOW_TEARS_RADIUS * HOLLOW_TEARS_RADIUS)) {
            player.m_6469_(server.m_269111_().m_269425_(), HOLLOW_TEARS_DAMAGE);
            player.m_7292_(new MobEffectInstance(MobEffects.f_19610_, 100, 0));
            player.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 140, 1));
            player.m_7292_(new MobEffectInstance(MobEffects.f_19615_, 80, 0));
            Vec3 pull = center.m_82546_(player.m_20182_());
            if (pull.m_82556_() > 0.001D) {
                Vec3 motion = pull.m_82541_().m_82490_(0.45D);
                player.m_5997_(motion.f_82479_, 0.25D, motion.f_82481_);
                player.f_19864_ = true;
            }
        }

        server.m_8767_(ParticleTypes.f_123747_, center.f_82479_, center.f_82480_ + 0.5D, center.f_82481_, 1, 0.0D, 0.0D, 0.0D, 0.0D);
        server.m_8767_(ParticleTypes.f_123745_, center.f_82479_, center.f_82480_ + 0.5D, center.f_82481_, 80, 18.0D, 1.0D, 18.0D, 0.03D);
    }

    /**
     * Measures horizontal distance only, ignoring Y, so each damage circle's vertical reach comes
     * from its query box alone. Example: a player 30 blocks straight above the point scores 0.
     */
    private double distanceToCenterSqr(Entity entity, Vec3 center) {
        double dx = entity.m_20185_() - center.f_82479_;
        double dz = entity.m_20189_() - center.f_82481_;
        return dx * dx + dz * dz;
    }

    /**
     * Snaps rotation with no turn limit: yaw is atan2(dz, dx) in degrees minus 90, so a target
     * along +Z gives 90 − 90 = 0 and one along +X gives −90. The same yaw goes to f_20883_ and
     * f_20885_, and the look control is then pointed at the target.
     */
    private void faceTargetHard(LivingEntity target) {
        double dx = target.m_20185_() - this.m_20185_();
        double dz = target.m_20189_() - this.m_20189_();
        float yaw = (float) (Mth.m_14136_(dz, dx) * 57.29577951308232D) - 90.0F;
        this.m_146922_(yaw);
        this.f_20883_ = yaw;
        this.f_20885_ = yaw;
        this.m_21563_().m_24960_(target, 45.0F, 45.0F);
    }

    /**
     * Ignored on the client. The fifth counted kill calls m_146870_, and the count is saved under
     * PlayerKillsBeforeDespawn, so kills add up across reloads.
     */
    public void recordPlayerKill() {
        if (this.m_9236_().m_5776_()) {
            return;
        }

        this.playerKills++;
        if (this.playerKills >= 5) {
            this.m_146870_();
        }
    }

    @Override
    public boolean m_6785_(double distanceToClosestPlayer) {
        return false;
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128405_("PlayerKillsBeforeDespawn", this.playerKills);
        tag.m_128405_("HollowTearsCooldown", this.hollowTearsCooldown);
        tag.m_128405_("HollowTearsImpactTimer", this.hollowTearsImpactTimer);
        tag.m_128405_("HollowGazeCooldown", this.hollowGazeCooldown);
        tag.m_128405_("HollowGazeTimer", this.hollowGazeTimer);
        tag.m_128405_("HollowSupernovaCooldown", this.hollowSupernovaCooldown);
        tag.m_128405_("HollowSupernovaTimer", this.hollowSupernovaTimer);
        tag.m_128405_("HollowFeathersImpactTimer", this.hollowFeathersImpactTimer);
        tag.m_128405_("HollowShockwaveCooldown", this.hollowShockwaveCooldown);
        tag.m_128379_("HollowAngelSpawnAnimationPlayed", this.spawnAnimationPlayed);
        if (this.hollowFeathersImpactPos != null) {
            tag.m_128347_("HollowFeathersX", this.hollowFeathersImpactPos.f_82479_);
            tag.m_128347_("HollowFeathersY", this.hollowFeathersImpactPos.f_82480_);
            tag.m_128347_("HollowFeathersZ", this.hollowFeathersImpactPos.f_82481_);
        }
        if (this.hollowSupernovaImpactPos != null) {
            tag.m_128347_("HollowSupernovaX", this.hollowSupernovaImpactPos.f_82479_);
            tag.m_128347_("HollowSupernovaY", this.hollowSupernovaImpactPos.f_82480_);
            tag.m_128347_("HollowSupernovaZ", this.hollowSupernovaImpactPos.f_82481_);
        }
        if (this.hollowGazeImpactPos != null) {
            tag.m_128347_("HollowGazeX", this.hollowGazeImpactPos.f_82479_);
            tag.m_128347_("HollowGazeY", this.hollowGazeImpactPos.f_82480_);
            tag.m_128347_("HollowGazeZ", this.hollowGazeImpactPos.f_82481_);
        }
        if (this.hollowTearsImpactPos != null) {
            tag.m_128347_("HollowTearsX", this.hollowTearsImpactPos.f_82479_);
            tag.m_128347_("HollowTearsY", this.hollowTearsImpactPos.f_82480_);
            tag.m_128347_("HollowTearsZ", this.hollowTearsImpactPos.f_82481_);
        }
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        this.playerKills = tag.m_128451_("PlayerKillsBeforeDespawn");
        this.hollowTearsCooldown = tag.m_128451_("HollowTearsCooldown");
        this.hollowTearsImpactTimer = tag.m_128451_("HollowTearsImpactTimer");
        this.hollowGazeCooldown = tag.m_128451_("HollowGazeCooldown");
        this.hollowGazeTimer = tag.m_128451_("HollowGazeTimer");
        this.hollowSupernovaCooldown = tag.m_128451_("HollowSupernovaCooldown");
        this.hollowSupernovaTimer = tag.m_128451_("HollowSupernovaTimer");
        this.hollowFeathersImpactTimer = tag.m_128451_("HollowFeathersImpactTimer");
        this.hollowShockwaveCooldown = tag.m_128451_("HollowShockwaveCooldown");
        this.spawnAnimationPlayed = tag.m_128471_("HollowAngelSpawnAnimationPlayed");
        if (tag.m_128441_("HollowFeathersX")) {
            this.hollowFeathersImpactPos = new Vec3(tag.m_128459_("HollowFeathersX"), tag.m_128459_("HollowFeathersY"), tag.m_128459_("HollowFeathersZ"));
        }
        if (tag.m_128441_("HollowSupernovaX")) {
            this.hollowSupernovaImpactPos = new Vec3(tag.m_128459_("HollowSupernovaX"), tag.m_128459_("HollowSupernovaY"), tag.m_128459_("HollowSupernovaZ"));
        }
        if (tag.m_128441_("HollowGazeX")) {
            this.hollowGazeImpactPos = new Vec3(tag.m_128459_("HollowGazeX"), tag.m_128459_("HollowGazeY"), tag.m_128459_("HollowGazeZ"));
        }
        if (tag.m_128441_("HollowTearsX")) {
            this.hollowTearsImpactPos = new Vec3(tag.m_128459_("HollowTearsX"), tag.m_128459_("HollowTearsY"), tag.m_128459_("HollowTearsZ"));
        }
    }

    @Override
    public boolean m_7327_(Entity target) {
        this.playActionAnimation("melee", 48);
        boolean hit = super.m_7327_(target);
        if (hit && this.m_9236_() instanceof ServerLevel server) {
            this.playBossSound(server, target.m_20182_(), ModSounds.HOLLOW_ANGEL_MELEE_WING_SLAM.get(), 1.4F);
        }
        return hit;
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        boolean accepted = super.m_6469_(source, amount);
        if (accepted && !this.m_9236_().m_5776_() && !this.m_21224_() && this.beingHitAnimationCooldown <= 0 && this.actionAnimationLockTicks <= 0) {
            this.beingHitAnimationCooldown = 8;
            this.playActionAnimation("being_hit", 18);
        }
        return accepted;
    }

    /**
     * Rejects null parts and parts with another parent; otherwise it routes through m_6469_, so
     * part hits follow the same hurt-animation rules.
     */
    public boolean hurtFromPart(HollowAngelHitboxPart part, DamageSource source, float amount) {
        return part != null && part.getParent() == this && this.m_6469_(source, amount);
    }

    @Override
    protected void m_6153_() {
        if (!this.deathAnimationPlayed && !this.m_9236_().m_5776_()) {
            this.deathAnimationPlayed = true;
            this.triggerAnim(ACTION_CONTROLLER, "death");
        }
        this.f_20919_++;
        if (this.f_20919_ >= 90 && !this.m_9236_().m_5776_()) {
            this.m_142687_(Entity.RemovalReason.KILLED);
        }
    }

    @Override
    protected void m_7472_(DamageSource source, int looting, boolean recentlyHit) {
        super.m_7472_(source, looting, recentlyHit);
    }

    @Override
    public void m_6457_(ServerPlayer player) {
        super.m_6457_(player);
        this.bossEvent.m_6543_(player);
    }

    @Override
    public void m_6452_(ServerPlayer player) {
        super.m_6452_(player);
        this.bossEvent.m_6539_(player);
    }

    @Override
    public MobType m_6336_() {
        return MobType.f_21641_;
    }

    @Override
    protected SoundEvent m_7515_() {
        return ModSounds.HOLLOW_ANGEL_AMBIENT.get();
    }

    @Override
    protected SoundEvent m_7975_(DamageSource source) {
        return ModSounds.HOLLOW_ANGEL_HURT.get();
    }

    @Override
    protected SoundEvent m_5592_() {
        return ModSounds.HOLLOW_ANGEL_DEATH.get();
    }

    @Override
    public int m_8100_() {
        return 200;
    }

    @Override
    public String getGeoAssetName() {
        return "hollow_angel";
    }

    @Override
    public float getModelScale() {
        return 5.0F;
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
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new AnimationController<>(this, MOVEMENT_CONTROLLER, 5, state -> {
            if (this.m_21224_()) {
                return PlayState.STOP;
            }
            return state.setAndContinue(this.m_20096_() && !state.isMoving() ? IDLE : FLY);
        }));
        // The action predicate always returns STOP, so this controller plays only animations
        // started by triggerAnim. The trigger names below must match the strings used in
        // playActionAnimation and m_6153_, and hollow_shockwave and melee both map to WING_SLAM.
        controllers.add(new AnimationController<>(this, ACTION_CONTROLLER, 0, state -> PlayState.STOP)
                .triggerableAnim("hollow_feathers", HOLLOW_FEATHERS)
                .triggerableAnim("hollow_tears", HOLLOW_TEARS)
                .triggerableAnim("hollow_gaze", HOLLOW_GAZE)
                .triggerableAnim("hollow_supernova", HOLLOW_SUPERNOVA)
                .triggerableAnim("hollow_shockwave", WING_SLAM)
                .triggerableAnim("melee", WING_SLAM)
                .triggerableAnim("being_hit", BEING_HIT)
                .triggerableAnim("death", DEATH)
                .triggerableAnim("spawn", SPAWN));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.cache;
    }
}
