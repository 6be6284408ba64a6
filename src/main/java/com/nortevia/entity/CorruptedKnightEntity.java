/*
 * Runs a boss-style hostile mob whose per-tick method m_8024_ refreshes a ServerBossEvent bar,
 * counts down cooldowns, drives lingering damage zones and picks an attack from the squared
 * distance to its current target. Each ability method sends one S2C packet to nearby clients for
 * visuals, then damages entities in circles, line segments or forward rectangles, and finally arms
 * a pair of fields (a tick counter plus a stored center, sometimes a direction) that the per-tick
 * method drains in pulses. Every area query goes through isDashTarget, and a per-cast HashSet of
 * victims lets a later stage of the same cast deal reduced damage to entities that an earlier
 * stage already hit. Animations are triggered by name on the GeckoLib controller "main",
 * registered in registerControllers, whose base loop comes from mainAnimation.
 */
package com.nortevia.entity;

import com.nortevia.necromancy.NecromancyRitualManager;
import com.nortevia.necromancy.NecromancyServantData;
import com.nortevia.network.IModeNetworking;
import com.nortevia.network.packet.CorruptedKnightBackhandS2CPacket;
import com.nortevia.network.packet.CorruptedKnightBleedS2CPacket;
import com.nortevia.network.packet.CorruptedKnightComboS2CPacket;
import com.nortevia.network.packet.CorruptedKnightDashS2CPacket;
import com.nortevia.network.packet.CorruptedKnightLightS2CPacket;
import com.nortevia.network.packet.CorruptedKnightRisingS2CPacket;
import com.nortevia.network.packet.CorruptedKnightSlamS2CPacket;
import com.nortevia.network.packet.CorruptedKnightSpinS2CPacket;
import com.nortevia.network.packet.CorruptedKnightThrustS2CPacket;
import com.nortevia.registry.ModSounds;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * State is split into cooldown counters read by tryUseReadyAbility and lingering-zone fields read
 * by the tick methods; all of it is plain instance state advanced only from m_8024_ and the
 * ability methods, none of it shared with other entities.
 */
public class CorruptedKnightEntity extends Monster implements GeoEntity, IModeGeoEntity {

    /**
     * Loop animations (thenLoop) are the base states chosen by mainAnimation; the thenPlay ones
     * run once when triggered by their key in registerControllers.
     */
    private static final RawAnimation IDLE     = RawAnimation.begin().thenLoop("animation.corrupted_knight.idle");
    private static final RawAnimation WALK     = RawAnimation.begin().thenLoop("animation.corrupted_knight.walk");
    private static final RawAnimation RUN      = RawAnimation.begin().thenLoop("animation.corrupted_knight.run");
    private static final RawAnimation SPAWN    = RawAnimation.begin().thenPlay("animation.corrupted_knight.spawn");
    private static final RawAnimation HURT     = RawAnimation.begin().thenPlay("animation.corrupted_knight.hurt");
    private static final RawAnimation BLOCK    = RawAnimation.begin().thenPlay("animation.corrupted_knight.block");
    private static final RawAnimation DEATH    = RawAnimation.begin().thenPlay("animation.corrupted_knight.death");
    private static final RawAnimation PULSE    = RawAnimation.begin().thenPlay("animation.corrupted_knight.corruption_pulse");
    private static final RawAnimation TAUNT    = RawAnimation.begin().thenPlay("animation.corrupted_knight.taunt");
    /**
     * Basic-attack and ability animations; m_7327_ picks one of LIGHT_RIGHT, LIGHT_LEFT, OVERHEAD,
     * HORIZONTAL or THRUST at random, the abilities use the rest.
     */
    private static final RawAnimation LIGHT_RIGHT = RawAnimation.begin().thenPlay("animation.corrupted_knight.attack_light_right");
    private static final RawAnimation LIGHT_LEFT = RawAnimation.begin().thenPlay("animation.corrupted_knight.attack_light_left");
    private static final RawAnimation OVERHEAD = RawAnimation.begin().thenPlay("animation.corrupted_knight.attack_oberhau_overhead");
    private static final RawAnimation RISING = RawAnimation.begin().thenPlay("animation.corrupted_knight.attack_unterhau_rising");
    private static final RawAnimation HORIZONTAL = RawAnimation.begin().thenPlay("animation.corrupted_knight.attack_zwerch_horizontal");
    private static final RawAnimation THRUST = RawAnimation.begin().thenPlay("animation.corrupted_knight.attack_thrust");
    private static final RawAnimation SPIN_CLEAVE = RawAnimation.begin().thenPlay("animation.corrupted_knight.attack_spin_cleave");
    private static final RawAnimation BACKHAND = RawAnimation.begin().thenPlay("animation.corrupted_knight.attack_backhand");
    private static final RawAnimation GROUND_SLAM = RawAnimation.begin().thenPlay("animation.corrupted_knight.attack_ground_slam");
    private static final RawAnimation COMBO_3 = RawAnimation.begin().thenPlay("animation.corrupted_knight.attack_combo_3");
    private static final RawAnimation DASH_SLASH = RawAnimation.begin().thenPlay("animation.corrupted_knight.attack_dash_slash");
    private static final RawAnimation BLEED = RawAnimation.begin().thenPlay("animation.corrupted_knight.attack_corrupt_stab");

    /**
     * Fixed id for the bleed attack modifier, so startBleedAttackBuff and tickBleedAttackBuff can
     * remove exactly that modifier by id and a recast replaces it instead of adding a second one.
     */
    private static final UUID BLEED_ATTACK_BUFF_UUID =
            UUID.fromString("d9774b6c-ef85-4d1c-9ef6-9a6d9e0f6db1");
    /**
     * Dust particle spawned around the entity every fourth tick while bleedBuffTicks is above
     * zero.
     */
    private static final DustParticleOptions BLEED_BUFF_PARTICLE =
            new DustParticleOptions(new Vector3f(0.02F, 0.0F, 0.05F), 1.65F);

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Bar title comes from this.m_5446_() at construction time; progress is rewritten every tick
     * in m_8024_, and viewers are passed in through m_6457_ and m_6452_.
     */
    private final ServerBossEvent bossEvent = new ServerBossEvent(
            this.m_5446_(),
            BossEvent.BossBarColor.PURPLE,
            BossEvent.BossBarOverlay.NOTCHED_10
    );

    /**
     * Global lockout after any rotation ability: while above zero tryUseReadyAbility is skipped,
     * and while above 12 m_7327_ refuses basic attacks.
     */
    private int abilityRecoveryTicks;
    /**
     * Per-ability cooldowns in ticks, set when the ability fires and decremented to zero by
     * decrementAbilityCooldowns; zero means ready.
     */
    private int comboCooldownTicks;
    private int spinCooldownTicks;
    private int risingCooldownTicks;
    private int backhandCooldownTicks;
    private int slamCooldownTicks;
    private int thrustCooldownTicks;
    private int bleedCooldownTicks;
    /**
     * Starting slot (0 to 6) for the next tryUseReadyAbility search; each ability sets it to the
     * slot after its own, and bleed (slot 6) wraps it to 0.
     */
    private int abilityRotationIndex;
    /**
     * Guards the one-time spawn animation in m_8024_.
     */
    private boolean spawned;
    /**
     * Each lingering zone is a countdown plus the center (and for slam, rising and backhand a
     * direction) captured at cast time; the initial vectors are only defaults, because every tick
     * method returns early while its counter is zero and every start method sets the center before
     * the counter.
     */
    private int slamDotTicks;
    private Vec3 slamDotCenter = Vec3.f_82478_;
    private Vec3 slamDotDirection = new Vec3(0.0D, 0.0D, 1.0D);
    private int thrustDotTicks;
    private Vec3 thrustDotCenter = Vec3.f_82478_;
    private int spinDotTicks;
    private Vec3 spinDotCenter = Vec3.f_82478_;
    private int risingDotTicks;
    private Vec3 risingDotCenter = Vec3.f_82478_;
    private Vec3 risingDotDirection = new Vec3(0.0D, 0.0D, 1.0D);
    private int backhandDotTicks;
    private Vec3 backhandDotCenter = Vec3.f_82478_;
    private Vec3 backhandDotDirection = new Vec3(0.0D, 0.0D, 1.0D);
    private int comboDotTicks;
    private Vec3 comboDotCenter = Vec3.f_82478_;
    private int bleedDotTicks;
    private Vec3 bleedDotCenter = Vec3.f_82478_;
    /**
     * Remaining ticks of the bleed attack modifier; reaching zero inside tickBleedAttackBuff
     * removes the modifier.
     */
    private int bleedBuffTicks;

    public CorruptedKnightEntity(EntityType<? extends CorruptedKnightEntity> type, Level level) {
        super(type, level);
        this.f_21364_ = 95;
        this.m_274367_(1.25F);
        this.m_21530_();
    }

    /**
     * The f_22281_ base of 14.0 is what the ability math reads back through m_21133_ and
     * multiplies, so at that value a 1.45 multiplier gives 20.3 and a 0.72 multiplier gives 10.08,
     * before the bleed modifier.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 360.0D)
                .m_22268_(Attributes.f_22279_, 0.27D)
                .m_22268_(Attributes.f_22281_, 14.0D)
                .m_22268_(Attributes.f_22284_, 18.0D)
                .m_22268_(Attributes.f_22285_, 8.0D)
                .m_22268_(Attributes.f_22278_, 0.8D)
                .m_22268_(Attributes.f_22277_, 56.0D);
    }

    /**
     * Movement goals go on f_21345_ and targeting goals on f_21346_; the priority numbers passed
     * to m_25352_ order them within each selector, with FloatGoal at 0 and HurtByTargetGoal at 1.
     */
    @Override
    protected void m_8099_() {
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        this.f_21345_.m_25352_(2, new MeleeAttackGoal(this, 1.16D, true));
        this.f_21345_.m_25352_(5, new WaterAvoidingRandomStrollGoal(this, 0.82D));
        this.f_21345_.m_25352_(6, new LookAtPlayerGoal(this, Player.class, 18.0F));
        this.f_21345_.m_25352_(7, new RandomLookAroundGoal(this));

        this.f_21346_.m_25352_(1, new HurtByTargetGoal(this));
        this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    /**
     * Order matters here: cooldowns are decremented before abilities are chosen, so a cooldown set
     * this tick first drops on the next call; the zone ticks run before any new ability, so a zone
     * started this tick is not pulsed until the next call.
     */
    @Override
    protected void m_8024_() {
        super.m_8024_();
        // Bar fraction is m_21223_ divided by m_21233_; with values 180 and 360 the bar shows
        // half.
        this.bossEvent.m_142711_(this.m_21223_() / this.m_21233_());

        // Delayed until f_19797_ passes 2, and the flag ensures the spawn animation is triggered
        // once per entity instance.
        if (!this.spawned && this.f_19797_ > 2) {
            this.spawned = true;
            this.triggerAnim("main", "spawn");
        }

        this.decrementAbilityCooldowns();

        // Zones and the bleed modifier countdown only advance on a ServerLevel, matching the
        // ability methods, which all return early elsewhere.
        if (this.m_9236_() instanceof ServerLevel server) {
            this.tickSlamDotDamage(server);
            this.tickThrustDotDamage(server);
            this.tickSpinDotDamage(server);
            this.tickRisingDotDamage(server);
            this.tickBackhandDotDamage(server);
            this.tickComboDotDamage(server);
            this.tickBleedDotDamage(server);
            this.tickBleedAttackBuff(server);
        }

        LivingEntity target = this.m_5448_();
        if (target != null && target.m_6084_()) {
            double distanceSqr = this.m_20280_(target);
            // The band is squared: more than 12 and less than 36 units away. Inside it the dash
            // fires on every call that reaches this line, ahead of the rotation and without
            // touching abilityRecoveryTicks or any cooldown; closer than 12 or 36 and beyond falls
            // through to the rotation.
            if (distanceSqr > 144.0D && distanceSqr < 1296.0D) {
                this.dashSlash(target);
            } else {
                // The short-circuit means tryUseReadyAbility is not even consulted during the
                // recovery lockout.
                boolean usedAbility = this.abilityRecoveryTicks <= 0 && this.tryUseReadyAbility(target, distanceSqr);
                // Idle flourish: on a tick where no ability fired and f_19797_ is a multiple of
                // 160, m_188499_ picks between the pulse and taunt animations.
                if (!usedAbility && this.f_19797_ % 160 == 0) {
                    this.triggerAnim("main", this.f_19796_.m_188499_() ? "pulse" : "taunt");
                }
            }
        }

        // Only when both f_19862_ and m_20096_ are true is m_24901_ called on m_21569_.
        if (this.f_19862_ && this.m_20096_()) {
            this.m_21569_().m_24901_();
        }
    }

    /**
     * Each counter stops at zero, so none goes negative and a zero counter stays ready until an
     * ability sets it again.
     */
    private void decrementAbilityCooldowns() {
        if (this.abilityRecoveryTicks > 0) this.abilityRecoveryTicks--;
        if (this.comboCooldownTicks > 0) this.comboCooldownTicks--;
        if (this.spinCooldownTicks > 0) this.spinCooldownTicks--;
        if (this.risingCooldownTicks > 0) this.risingCooldownTicks--;
        if (this.backhandCooldownTicks > 0) this.backhandCooldownTicks--;
        if (this.slamCooldownTicks > 0) this.slamCooldownTicks--;
        if (this.thrustCooldownTicks > 0) this.thrustCooldownTicks--;
        if (this.bleedCooldownTicks > 0) this.bleedCooldownTicks--;
    }

    /**
     * Walks up to seven slots starting at abilityRotationIndex and fires the first whose cooldown
     * is zero and whose squared-distance window fits, returning true; false means every slot was
     * cooling down or out of range. Example: index 3 and squared distance 4 (2 units): slot 3
     * backhand needs more than 5.0625 and fails, slot 4 slam passes if its cooldown is zero,
     * fires, and sets the index to 5.
     */
    private boolean tryUseReadyAbility(LivingEntity target, double distanceSqr) {
        for (int attempts = 0; attempts < 7; attempts++) {
            // The modulo wraps the search, so from index 5 the order is 5, 6, 0, 1, 2, 3, 4.
            int choice = (this.abilityRotationIndex + attempts) % 7;

            // Combo: within 6.25 units (6.25 squared is 39.0625); 220-tick cooldown and 44-tick
            // lockout.
            if (choice == 0 && this.comboCooldownTicks <= 0 && distanceSqr <= 39.0625D) {
                this.corruptedCombo(target);
                this.comboCooldownTicks = 220;
                this.abilityRecoveryTicks = 44;
                // The next index is fixed per ability, not based on where the search began, so
                // after a fallthrough the rotation still resumes right after the ability that
                // actually fired.
                this.abilityRotationIndex = 1;
                return true;
            }

            // Spin: within 5.75 units; 180-tick cooldown and 38-tick lockout.
            if (choice == 1 && this.spinCooldownTicks <= 0 && distanceSqr <= 33.0625D) {
                this.corruptedSpin(target);
                this.spinCooldownTicks = 180;
                this.abilityRecoveryTicks = 38;
                this.abilityRotationIndex = 2;
                return true;
            }

            // Rising: within 5.25 units; 190-tick cooldown and 42-tick lockout.
            if (choice == 2 && this.risingCooldownTicks <= 0 && distanceSqr <= 27.5625D) {
                this.corruptedRising(target);
                this.risingCooldownTicks = 190;
                this.abilityRecoveryTicks = 42;
                this.abilityRotationIndex = 3;
                return true;
            }

            // Backhand needs a gap: more than 2.25 units and at most 9.5 units away; 150-tick
            // cooldown and 30-tick lockout.
            if (choice == 3 && this.backhandCooldownTicks <= 0 && distanceSqr > 5.0625D && distanceSqr <= 90.25D) {
                this.corruptedBackhand(target);
                this.backhandCooldownTicks = 150;
                this.abilityRecoveryTicks = 30;
                this.abilityRotationIndex = 4;
                return true;
            }

            // Slam: within 8 units; 240-tick cooldown and 48-tick lockout.
            if (choice == 4 && this.slamCooldownTicks <= 0 && distanceSqr <= 64.0D) {
                this.groundSlam(target);
                this.slamCooldownTicks = 240;
                this.abilityRecoveryTicks = 48;
                this.abilityRotationIndex = 5;
                return true;
            }

            // Thrust: more than 3.5 and at most 14 units away; 170-tick cooldown and 34-tick
            // lockout.
            if (choice == 5 && this.thrustCooldownTicks <= 0 && distanceSqr > 12.25D && distanceSqr <= 196.0D) {
                this.corruptedThrust(target);
                this.thrustCooldownTicks = 170;
                this.abilityRecoveryTicks = 34;
                this.abilityRotationIndex = 6;
                return true;
            }

            // Bleed: within 8.75 units, with the longest cooldown (700 ticks) and lockout (54
            // ticks); it sets the index back to 0 to close the cycle.
            if (choice == 6 && this.bleedCooldownTicks <= 0 && distanceSqr <= 76.5625D) {
                this.corruptedBleed(target);
                this.bleedCooldownTicks = 700;
                this.abilityRecoveryTicks = 54;
                this.abilityRotationIndex = 0;
                return true;
            }
        }

        return false;
    }

    /**
     * Captures the target's position as the impact point before moving, sends the packet and the
     * sound from the pre-dash state, then moves to a free spot near the target and damages around
     * the captured point, not around the new position.
     */
    private void dashSlash(LivingEntity target) {
        if (!(this.m_9236_() instanceof ServerLevel server)) return;

        this.triggerAnim("main", "dash_slash");

        Vec3 start = this.m_20182_();
        Vec3 impact = target.m_20182_();
        Vec3 teleportPosition = this.findDashTeleportPosition(server, target, start);

        this.horizontalDirection(start, impact);
        this.m_21573_().m_26573_();
        this.m_21563_().m_24960_(target, 55.0F, 55.0F);

        // The packet carries both the old position and the impact point so clients can draw the
        // path; it is addressed around the impact point with a 112 radius.
        IModeNetworking.sendToAllNear(server, BlockPos.m_274561_(impact.f_82479_, impact.f_82480_, impact.f_82481_), 112.0,
                new CorruptedKnightDashS2CPacket(start, impact));
        server.m_5594_(null, this.m_20183_(), SoundEvents.f_11852_, SoundSource.HOSTILE, 1.15F, 0.55F);

        // m_6021_ receives the coordinates found by findDashTeleportPosition, which falls back to
        // the target's own position when no candidate passed the space check.
        this.m_6021_(teleportPosition.f_82479_, teleportPosition.f_82480_, teleportPosition.f_82481_);
        this.m_20256_(Vec3.f_82478_);
        this.f_19812_ = true;

        // The same m_24960_ call is repeated after the move, with the target and the same two
        // 55.0F values.
        this.m_21563_().m_24960_(target, 55.0F, 55.0F);
        this.applyDashImpactDamage(server, impact);
        this.playAttackSound();
    }

    /**
     * Builds a horizontal vector from the target toward the dasher and tries five anchor points,
     * each at five heights relative to the target's m_20186_, so at most 25 checks before falling
     * back to the target's position without any check. Example: dasher at (10,64,0), target at
     * (0,64,0): back is (1,0,0) and the first candidate is (1.65,64,0).
     */
    private Vec3 findDashTeleportPosition(ServerLevel server, LivingEntity target, Vec3 start) {
        Vec3 targetPos = target.m_20182_();
        Vec3 back = start.m_82546_(targetPos).m_82542_(1.0D, 0.0D, 1.0D);
        // When dasher and target share an x/z column, back is taken from the flattened, negated
        // m_20154_ of the target; if that is also near zero, +Z is used.
        if (back.m_82556_() < 0.001D) back = target.m_20154_().m_82542_(-1.0D, 0.0D, -1.0D);
        if (back.m_82556_() < 0.001D) back = new Vec3(0.0D, 0.0D, 1.0D);
        back = back.m_82541_();

        // A 90-degree rotation of back in the horizontal plane, giving the left and right
        // candidates.
        Vec3 side = new Vec3(-back.f_82481_, 0.0D, back.f_82479_);
        Vec3[] candidates = new Vec3[] {
                targetPos.m_82549_(back.m_82490_(1.65D)),
                targetPos.m_82549_(side.m_82490_(1.65D)),
                targetPos.m_82546_(side.m_82490_(1.65D)),
                targetPos.m_82549_(back.m_82490_(2.35D)),
                targetPos
        };
        // Heights are tried as 0, +1, -1, +2, -2, so an exact-level spot is preferred over a
        // raised or lowered one at the same anchor.
        int[] yOffsets = new int[] { 0, 1, -1, 2, -2 };

        for (Vec3 candidate : candidates) {
            for (int yOffset : yOffsets) {
                Vec3 adjusted = new Vec3(candidate.f_82479_, target.m_20186_() + yOffset, candidate.f_82481_);
                if (this.canDashTeleportStandAt(server, adjusted)) return adjusted;
            }
        }

        return targetPos;
    }

    /**
     * Shifts the entity's current box by the offset from its present position to the destination,
     * so the check covers the space the entity would occupy there; the result is whatever
     * server.m_45756_ returns for that box.
     */
    private boolean canDashTeleportStandAt(ServerLevel server, Vec3 destination) {
        var movedBox = this.m_20191_().m_82383_(destination.m_82546_(this.m_20182_()));
        return server.m_45756_(this, movedBox);
    }

    /**
     * A box of 4.75 horizontally and 2.6 vertically gathers candidates; the squared-distance check
     * then keeps only those within 4.75 units in three dimensions.
     */
    private void applyDashImpactDamage(ServerLevel server, Vec3 impact) {
        double radius = 4.75D;
        var impactArea = new net.minecraft.world.phys.AABB(impact, impact).m_82377_(radius, 2.6D, radius);
        for (LivingEntity victim : server.m_6443_(LivingEntity.class, impactArea, this::isDashTarget)) {
            if (victim.m_20238_(impact) > radius * radius) continue;

            // Within 1.8 units (1.8 squared is 3.24) the hit uses 1.45 times f_22281_, otherwise
            // 1.05 times; with 14 that is 20.3 or 14.7.
            float damage = victim.m_20238_(impact) <= 3.24D
                    ? (float) (this.m_21133_(Attributes.f_22281_) * 1.45D)
                    : (float) (this.m_21133_(Attributes.f_22281_) * 1.05D);
            victim.m_6469_(server.m_269111_().m_269333_(this), damage);
            // The three effects are applied whether or not the damage call returned true, unlike
            // the slam and thrust stages, which skip victims whose damage call returned false.
            victim.m_7292_(new MobEffectInstance(MobEffects.f_19615_, 120, 1, false, true, true));
            victim.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 70, 1, false, true, true));
            victim.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 90, 0, false, true, true));

            // Knockback points horizontally away from the impact at 1.25 speed with 0.35 upward; a
            // victim standing on the impact column gets no push, because a near-zero vector has no
            // direction.
            Vec3 knockback = victim.m_20182_().m_82546_(impact).m_82542_(1.0D, 0.0D, 1.0D);
            if (knockback.m_82556_() > 0.001D) {
                knockback = knockback.m_82541_().m_82490_(1.25D);
                victim.m_5997_(knockback.f_82479_, 0.35D, knockback.f_82481_);
                victim.f_19864_ = true;
            }
        }
    }

    /**
     * Shared filter for every area query in this class: rejects self and anything failing m_6084_,
     * then defers to the necromancy rules when this entity is a servant combatant, otherwise to
     * MobAlignment.canDamage.
     */
    private boolean isDashTarget(LivingEntity victim) {
        if (victim == this || !victim.m_6084_()) return false;
        if (NecromancyServantData.isServantCombatant(this)) return NecromancyRitualManager.canServantAdoptTarget(this, victim);
        return MobAlignment.canDamage(this, victim);
    }

    /**
     * The impact circle runs first and fills hitEntities, so the fissure that follows can deal a
     * flat, lower amount to those already struck; the lingering zone is armed with the same center
     * and direction.
     */
    private void groundSlam(LivingEntity target) {
        if (!(this.m_9236_() instanceof ServerLevel server)) return;

        this.triggerAnim("main", "ground_slam");
        Vec3 center = this.m_20182_();
        Vec3 targetPosition = target.m_20182_();
        Vec3 direction = this.horizontalDirection(center, targetPosition);

        IModeNetworking.sendToAllNear(server, BlockPos.m_274561_(center.f_82479_, center.f_82480_, center.f_82481_), 96.0,
                new CorruptedKnightSlamS2CPacket(center, targetPosition));

        Set<LivingEntity> hitEntities = new HashSet<>();
        this.applySlamImpactDamage(server, center, hitEntities);
        this.applySlamFissureDamage(server, center, direction, hitEntities);
        this.startSlamDot(center, direction);
        this.playAttackSound();
        server.m_5594_(null, this.m_20183_(), SoundEvents.f_11913_, SoundSource.HOSTILE, 1.35F, 0.55F);
    }

    /**
     * Only victims whose damage call returned true join hitEntities and get effects and knockback,
     * so a victim whose hit failed here takes full fissure damage next.
     */
    private void applySlamImpactDamage(ServerLevel server, Vec3 center, Set<LivingEntity> hitEntities) {
        double radius = 5.75D;
        var area = new net.minecraft.world.phys.AABB(center, center).m_82377_(radius, 2.8D, radius);
        float damage = (float) (this.m_21133_(Attributes.f_22281_) * 1.45D);

        for (LivingEntity victim : server.m_6443_(LivingEntity.class, area, this::isDashTarget)) {
            if (victim.m_20238_(center) > radius * radius) continue;
            if (!victim.m_6469_(server.m_269111_().m_269333_(this), damage)) continue;

            hitEntities.add(victim);
            victim.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 95, 2, false, true, true));
            victim.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 85, 0, false, true, true));
            victim.m_7292_(new MobEffectInstance(MobEffects.f_19615_, 80, 0, false, true, true));

            // Horizontal push of 1.1 away from the center plus 0.55 upward; skipped for a victim
            // exactly on the center column.
            Vec3 away = victim.m_20182_().m_82546_(center).m_82542_(1.0D, 0.0D, 1.0D);
            if (away.m_82556_() > 0.001D) {
                away = away.m_82541_().m_82490_(1.1D);
                victim.m_5997_(away.f_82479_, 0.55D, away.f_82481_);
                victim.f_19864_ = true;
            }
        }
    }

    /**
     * A capsule of radius 2.4 around a 10-unit segment from the center toward the target; the
     * axis-aligned box only pre-filters, and distanceToSegmentSqr does the exact test.
     */
    private void applySlamFissureDamage(ServerLevel server, Vec3 center, Vec3 direction, Set<LivingEntity> hitEntities) {
        double length = 10.0D;
        double width = 2.4D;
        Vec3 end = center.m_82549_(direction.m_82490_(length));
        var area = new net.minecraft.world.phys.AABB(center, end).m_82377_(width, 2.6D, width);

        for (LivingEntity victim : server.m_6443_(LivingEntity.class, area, this::isDashTarget)) {
            if (distanceToSegmentSqr(victim.m_20182_(), center, end) > width * width) continue;

            // Victims already hit by the impact take a flat 9, others 1.10 times f_22281_ (15.4 at
            // 14).
            float damage = hitEntities.contains(victim) ? 9.0F : (float) (this.m_21133_(Attributes.f_22281_) * 1.10D);
            if (!victim.m_6469_(server.m_269111_().m_269333_(this), damage)) continue;

            victim.m_7292_(new MobEffectInstance(MobEffects.f_19615_, 100, 1, false, true, true));
            Vec3 away = victim.m_20182_().m_82546_(center).m_82542_(1.0D, 0.0D, 1.0D);
            if (away.m_82556_() > 0.001D) {
                away = away.m_82541_().m_82490_(0.95D);
                victim.m_5997_(away.f_82479_, 0.38D, away.f_82481_);
                victim.f_19864_ = true;
            }
        }
    }

    /**
     * 90 ticks with pulses whenever the decremented counter is a multiple of 10: at 80, 70 and so
     * on down to 0, nine pulses in all, the first ten ticks after the cast.
     */
    private void startSlamDot(Vec3 center, Vec3 direction) {
        this.slamDotCenter = center;
        this.slamDotDirection = direction;
        this.slamDotTicks = 90;
    }

    /**
     * The counter is decremented before the modulo test, so the cast tick value itself never
     * pulses.
     */
    private void tickSlamDotDamage(ServerLevel server) {
        if (this.slamDotTicks <= 0) return;

        this.slamDotTicks--;
        if (this.slamDotTicks % 10 != 0) return;

        Set<LivingEntity> hitEntities = new HashSet<>();
        this.applySlamLingeringDot(server, this.slamDotCenter, this.slamDotDirection, hitEntities);
    }

    /**
     * Circle (radius 4.5, 4 damage) then fissure (width 2.25, 3 damage), sharing one hitEntities
     * set, so a victim standing in both takes only the circle's 4 per pulse.
     */
    private void applySlamLingeringDot(ServerLevel server, Vec3 center, Vec3 direction, Set<LivingEntity> hitEntities) {
        double impactRadius = 4.5D;
        var impactArea = new net.minecraft.world.phys.AABB(center, center).m_82377_(impactRadius, 2.4D, impactRadius);
        for (LivingEntity victim : server.m_6443_(LivingEntity.class, impactArea, this::isDashTarget)) {
            if (victim.m_20238_(center) <= impactRadius * impactRadius) this.applyCorruptedLingeringDamage(server, victim, center, 4.0F, hitEntities);
        }

        double fissureLength = 10.0D;
        double fissureWidth = 2.25D;
        Vec3 end = center.m_82549_(direction.m_82490_(fissureLength));
        var fissureArea = new net.minecraft.world.phys.AABB(center, end).m_82377_(fissureWidth, 2.2D, fissureWidth);
        for (LivingEntity victim : server.m_6443_(LivingEntity.class, fissureArea, this::isDashTarget)) {
            if (distanceToSegmentSqr(victim.m_20182_(), center, end) <= fissureWidth * fissureWidth) {
                this.applyCorruptedLingeringDamage(server, victim, center, 3.0F, hitEntities);
            }
        }
    }

    /**
     * Adding to hitEntities happens before the damage call, so a victim whose damage call returned
     * false is still marked and cannot be hit by the other part of the same pulse.
     */
    private void applyCorruptedLingeringDamage(ServerLevel server, LivingEntity victim, Vec3 source,
                                               float damage, Set<LivingEntity> hitEntities) {
        if (!hitEntities.add(victim)) return;
        if (!victim.m_6469_(server.m_269111_().m_269333_(this), damage)) return;

        victim.m_7292_(new MobEffectInstance(MobEffects.f_19615_, 55, 0, false, true, true));
        victim.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 35, 0, false, true, true));

        // A light horizontal nudge of 0.2 away from source with 0.05 upward.
        Vec3 away = victim.m_20182_().m_82546_(source).m_82542_(1.0D, 0.0D, 1.0D);
        if (away.m_82556_() > 0.001D) {
            away = away.m_82541_().m_82490_(0.2D);
            victim.m_5997_(away.f_82479_, 0.05D, away.f_82481_);
            victim.f_19864_ = true;
        }
    }

    /**
     * The line stage runs before the puncture stage and shares hitEntities so the puncture deals a
     * flat reduced amount to victims already pierced; the pulling zone is centered on the target's
     * position at cast time.
     */
    private void corruptedThrust(LivingEntity target) {
        if (!(this.m_9236_() instanceof ServerLevel server)) return;

        this.triggerAnim("main", "thrust");
        Vec3 start = this.m_20182_();
        Vec3 targetPosition = target.m_20182_();
        Vec3 direction = this.horizontalDirection(start, targetPosition);

        this.m_21573_().m_26573_();
        this.m_21563_().m_24960_(target, 65.0F, 65.0F);

        IModeNetworking.sendToAllNear(server, BlockPos.m_274561_(targetPosition.f_82479_, targetPosition.f_82480_, targetPosition.f_82481_), 96.0,
                new CorruptedKnightThrustS2CPacket(start, targetPosition));

        Set<LivingEntity> hitEntities = new HashSet<>();
        this.applyThrustLineDamage(server, start, targetPosition, direction, hitEntities);
        this.applyThrustPunctureDamage(server, targetPosition, hitEntities);
        this.startThrustDot(targetPosition);
        this.playAttackSound();
    }

    private void applyThrustLineDamage(ServerLevel server, Vec3 start, Vec3 targetPosition,
                                       Vec3 direction, Set<LivingEntity> hitEntities) {
        // Reach is the start-to-target distance plus 1.25, clamped to 4..14: 6 units gives 7.25, 2
        // units gives 4, 20 units gives 14.
        double reach = Math.min(14.0D, Math.max(4.0D, start.m_82554_(targetPosition) + 1.25D));
        double width = 1.35D;
        // The line begins 0.9 ahead of the caster and checks a 1.35-wide capsule around it.
        Vec3 lineStart = start.m_82549_(direction.m_82490_(0.9D));
        Vec3 lineEnd = start.m_82549_(direction.m_82490_(reach));
        var area = new net.minecraft.world.phys.AABB(lineStart, lineEnd).m_82377_(width, 2.2D, width);

        for (LivingEntity victim : server.m_6443_(LivingEntity.class, area, this::isDashTarget)) {
            if (distanceToSegmentSqr(victim.m_20182_(), lineStart, lineEnd) > width * width) continue;

            // The current target from m_5448_ takes 1.35 times f_22281_ (18.9 at 14); anyone else
            // on the line takes 1.05 times (14.7).
            float damage = victim == this.m_5448_()
                    ? (float) (this.m_21133_(Attributes.f_22281_) * 1.35D)
                    : (float) (this.m_21133_(Attributes.f_22281_) * 1.05D);
            if (!victim.m_6469_(server.m_269111_().m_269333_(this), damage)) continue;

            hitEntities.add(victim);
            victim.m_7292_(new MobEffectInstance(MobEffects.f_19615_, 100, 1, false, true, true));
            victim.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 55, 1, false, true, true));
            // Push follows the thrust direction rather than pointing away from a center, at 1.05
            // horizontal with 0.22 upward.
            Vec3 push = direction.m_82490_(1.05D);
            victim.m_5997_(push.f_82479_, 0.22D, push.f_82481_);
            victim.f_19864_ = true;
        }
    }

    /**
     * Circle of 3.35 around the target's cast-time position; victims pierced by the line take a
     * flat 7, others 0.95 times f_22281_ (13.3 at 14).
     */
    private void applyThrustPunctureDamage(ServerLevel server, Vec3 targetPosition, Set<LivingEntity> hitEntities) {
        double radius = 3.35D;
        var area = new net.minecraft.world.phys.AABB(targetPosition, targetPosition).m_82377_(radius, 2.3D, radius);
        for (LivingEntity victim : server.m_6443_(LivingEntity.class, area, this::isDashTarget)) {
            if (victim.m_20238_(targetPosition) > radius * radius) continue;

            float damage = hitEntities.contains(victim) ? 7.0F : (float) (this.m_21133_(Attributes.f_22281_) * 0.95D);
            if (!victim.m_6469_(server.m_269111_().m_269333_(this), damage)) continue;

            hitEntities.add(victim);
            victim.m_7292_(new MobEffectInstance(MobEffects.f_19615_, 120, 1, false, true, true));
            victim.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 80, 0, false, true, true));

            Vec3 away = victim.m_20182_().m_82546_(targetPosition).m_82542_(1.0D, 0.0D, 1.0D);
            if (away.m_82556_() > 0.001D) {
                away = away.m_82541_().m_82490_(0.75D);
                victim.m_5997_(away.f_82479_, 0.18D, away.f_82481_);
                victim.f_19864_ = true;
            }
        }
    }

    /**
     * 80 ticks; the pull acts every tick, damage only on remaining counts that are multiples of 10
     * (70 down to 0), eight pulses.
     */
    private void startThrustDot(Vec3 center) {
        this.thrustDotCenter = center;
        this.thrustDotTicks = 80;
    }

    /**
     * Every tick, victims within 10 units horizontally are pulled toward the stored center; on
     * damage ticks those within 4 units horizontally also take 4.5 damage.
     */
    private void tickThrustDotDamage(ServerLevel server) {
        if (this.thrustDotTicks <= 0) return;

        this.thrustDotTicks--;
        double pullRadius = 10.0D;
        double damageRadius = 4.0D;
        boolean damageTick = this.thrustDotTicks % 10 == 0;
        var area = new net.minecraft.world.phys.AABB(this.thrustDotCenter, this.thrustDotCenter)
                .m_82377_(pullRadius, 4.0D, pullRadius);
        Set<LivingEntity> damagedThisTick = new HashSet<>();

        for (LivingEntity victim : server.m_6443_(LivingEntity.class, area, this::isDashTarget)) {
            // The pull distance ignores height, while the query box reaches 4 units up and down,
            // so a victim above or below is judged only by horizontal distance.
            Vec3 pull = this.thrustDotCenter.m_82546_(victim.m_20182_()).m_82542_(1.0D, 0.0D, 1.0D);
            double pullDistanceSqr = pull.m_82556_();
            if (pullDistanceSqr > pullRadius * pullRadius) continue;

            if (pullDistanceSqr > 0.001D) {
                double pullDistance = Math.sqrt(pullDistanceSqr);
                // Strength falls linearly from 0.46 at the center to 0.14 at the 10-unit edge; at
                // 5 units it is 0.14 + 0.32 × 0.5 = 0.30.
                double strength = 0.14D + 0.32D * (1.0D - Math.min(pullDistance, pullRadius) / pullRadius);
                pull = pull.m_82541_().m_82490_(strength);
                victim.m_5997_(pull.f_82479_, 0.035D, pull.f_82481_);
                victim.f_19864_ = true;
            }

            if (!damageTick || pullDistanceSqr > damageRadius * damageRadius) continue;
            if (!damagedThisTick.add(victim)) continue;
            if (!victim.m_6469_(server.m_269111_().m_269333_(this), 4.5F)) continue;

            victim.m_7292_(new MobEffectInstance(MobEffects.f_19615_, 55, 0, false, true, true));
            victim.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 35, 1, false, true, true));
        }
    }

    /**
     * Blade circle (4.25) and wider shockwave ring (6.0) share hitEntities, so a victim inside
     * both takes the full blade hit plus a flat 8 rather than two full hits.
     */
    private void corruptedSpin(LivingEntity target) {
        if (!(this.m_9236_() instanceof ServerLevel server)) return;

        this.triggerAnim("main", "spin_cleave");
        Vec3 center = this.m_20182_();
        this.horizontalDirection(center, target.m_20182_());

        this.m_21573_().m_26573_();
        this.m_21563_().m_24960_(target, 55.0F, 55.0F);

        IModeNetworking.sendToAllNear(server, BlockPos.m_274561_(center.f_82479_, center.f_82480_, center.f_82481_), 96.0,
                new CorruptedKnightSpinS2CPacket(center));

        Set<LivingEntity> hitEntities = new HashSet<>();
        this.applySpinBladeDamage(server, center, hitEntities);
        this.applySpinShockwaveDamage(server, center, hitEntities);
        this.startSpinDot(center);
        this.playAttackSound();

        server.m_5594_(null, this.m_20183_(), net.minecraft.sounds.SoundEvents.f_12377_.m_203334_(),
                SoundSource.HOSTILE, 0.8F, 0.62F);
    }

    private void applySpinBladeDamage(ServerLevel server, Vec3 center, Set<LivingEntity> hitEntities) {
        double radius = 4.25D;
        var area = new net.minecraft.world.phys.AABB(center, center).m_82377_(radius, 2.5D, radius);
        // 1.20 times f_22281_ for the blade, 16.8 at 14.
        float damage = (float) (this.m_21133_(Attributes.f_22281_) * 1.20D);
        for (LivingEntity victim : server.m_6443_(LivingEntity.class, area, this::isDashTarget)) {
            if (victim.m_20238_(center) > radius * radius) continue;
            if (!victim.m_6469_(server.m_269111_().m_269333_(this), damage)) continue;

            hitEntities.add(victim);
            victim.m_7292_(new MobEffectInstance(MobEffects.f_19615_, 90, 1, false, true, true));
            victim.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 60, 1, false, true, true));
        }
    }

    private void applySpinShockwaveDamage(ServerLevel server, Vec3 center, Set<LivingEntity> hitEntities) {
        double radius = 6.0D;
        var area = new net.minecraft.world.phys.AABB(center, center).m_82377_(radius, 2.35D, radius);
        for (LivingEntity victim : server.m_6443_(LivingEntity.class, area, this::isDashTarget)) {
            if (victim.m_20238_(center) > radius * radius) continue;

            // Victims missed by the blade take 0.80 times f_22281_ (11.2 at 14).
            float damage = hitEntities.contains(victim) ? 8.0F : (float) (this.m_21133_(Attributes.f_22281_) * 0.80D);
            if (!victim.m_6469_(server.m_269111_().m_269333_(this), damage)) continue;

            hitEntities.add(victim);
            victim.m_7292_(new MobEffectInstance(MobEffects.f_19615_, 100, 0, false, true, true));
            victim.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 80, 0, false, true, true));
        }
    }

    /**
     * 70 ticks pulsing at remaining 60 down to 0, seven pulses of 3.75 in a 5.6 radius.
     */
    private void startSpinDot(Vec3 center) {
        this.spinDotCenter = center;
        this.spinDotTicks = 70;
    }

    private void tickSpinDotDamage(ServerLevel server) {
        if (this.spinDotTicks <= 0) return;

        this.spinDotTicks--;
        if (this.spinDotTicks % 10 != 0) return;

        double radius = 5.6D;
        var area = new net.minecraft.world.phys.AABB(this.spinDotCenter, this.spinDotCenter).m_82377_(radius, 2.5D, radius);
        Set<LivingEntity> hitEntities = new HashSet<>();
        for (LivingEntity victim : server.m_6443_(LivingEntity.class, area, this::isDashTarget)) {
            if (victim.m_20238_(this.spinDotCenter) > radius * radius) continue;
            if (!hitEntities.add(victim)) continue;
            if (!victim.m_6469_(server.m_269111_().m_269333_(this), 3.75F)) continue;

            victim.m_7292_(new MobEffectInstance(MobEffects.f_19615_, 45, 0, false, true, true));
            victim.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 30, 0, false, true, true));
        }
    }

    /**
     * The uppercut circle launches upward, then the rift line along the target direction uses the
     * shared hitEntities to reduce damage on repeat victims; the zone is armed on the caster's
     * position and direction.
     */
    private void corruptedRising(LivingEntity target) {
        if (!(this.m_9236_() instanceof ServerLevel server)) return;

        this.triggerAnim("main", "rising");
        Vec3 center = this.m_20182_();
        Vec3 targetPosition = target.m_20182_();
        Vec3 direction = this.horizontalDirection(center, targetPosition);

        this.m_21573_().m_26573_();
        this.m_21563_().m_24960_(target, 65.0F, 65.0F);

        IModeNetworking.sendToAllNear(server, BlockPos.m_274561_(center.f_82479_, center.f_82480_, center.f_82481_), 96.0,
                new CorruptedKnightRisingS2CPacket(center, targetPosition));

        Set<LivingEntity> hitEntities = new HashSet<>();
        this.applyRisingUppercutDamage(server, center, direction, hitEntities);
        this.applyRisingRiftDamage(server, center, direction, hitEntities);
        this.startRisingDot(center, direction);
        this.playAttackSound();
    }

    /**
     * The query box reaches 5.2 up and down while the keep test is a 3.65 three-dimensional
     * radius; successful hits get 1.25 times f_22281_ (17.5 at 14) and the strongest upward push
     * here, 0.78.
     */
    private void applyRisingUppercutDamage(ServerLevel server, Vec3 center, Vec3 direction, Set<LivingEntity> hitEntities) {
        double radius = 3.65D;
        var area = new net.minecraft.world.phys.AABB(center, center).m_82377_(radius, 5.2D, radius);
        float damage = (float) (this.m_21133_(Attributes.f_22281_) * 1.25D);

        for (LivingEntity victim : server.m_6443_(LivingEntity.class, area, this::isDashTarget)) {
            if (victim.m_20238_(center) > radius * radius) continue;
            if (!victim.m_6469_(server.m_269111_().m_269333_(this), damage)) continue;

            hitEntities.add(victim);
            victim.m_7292_(new MobEffectInstance(MobEffects.f_19615_, 105, 1, false, true, true));
            victim.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 65, 1, false, true, true));
            victim.m_7292_(new MobEffectInstance(MobEffects.f_19620_, 18, 0, false, true, true));
            Vec3 push = direction.m_82490_(0.72D);
            victim.m_5997_(push.f_82479_, 0.78D, push.f_82481_);
            victim.f_19864_ = true;
        }
    }

    /**
     * The segment runs from 1 unit behind the caster to 4.5 ahead with width 1.85; the box is 9.8
     * tall so launched victims stay in range.
     */
    private void applyRisingRiftDamage(ServerLevel server, Vec3 center, Vec3 direction, Set<LivingEntity> hitEntities) {
        double length = 4.5D;
        double width = 1.85D;
        Vec3 lineStart = center.m_82546_(direction.m_82490_(1.0D));
        Vec3 lineEnd = center.m_82549_(direction.m_82490_(length));
        var area = new net.minecraft.world.phys.AABB(lineStart, lineEnd).m_82377_(width, 9.8D, width);

        for (LivingEntity victim : server.m_6443_(LivingEntity.class, area, this::isDashTarget)) {
            // The victim is flattened to the center's height, so vertical separation inside the
            // box is ignored and only horizontal distance to the segment counts.
            Vec3 flatVictim = new Vec3(victim.m_20185_(), center.f_82480_, victim.m_20189_());
            if (distanceToSegmentSqr(flatVictim, lineStart, lineEnd) > width * width) continue;

            // Repeat victims take a flat 6.5, new ones 0.95 times f_22281_ (13.3 at 14).
            float damage = hitEntities.contains(victim) ? 6.5F : (float) (this.m_21133_(Attributes.f_22281_) * 0.95D);
            if (!victim.m_6469_(server.m_269111_().m_269333_(this), damage)) continue;

            hitEntities.add(victim);
            victim.m_7292_(new MobEffectInstance(MobEffects.f_19615_, 120, 1, false, true, true));
            victim.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 80, 0, false, true, true));
            victim.m_5997_(direction.f_82479_ * 0.35D, 0.52D, direction.f_82481_ * 0.35D);
            victim.f_19864_ = true;
        }
    }

    /**
     * 75 ticks pulsing at remaining 70 down to 0, eight pulses.
     */
    private void startRisingDot(Vec3 center, Vec3 direction) {
        this.risingDotCenter = center;
        this.risingDotDirection = direction;
        this.risingDotTicks = 75;
    }

    /**
     * Same flattened-line test as the rift, with a slightly longer, wider segment (0.85 behind to
     * 4.25 ahead, width 2.1) and a small push along the stored direction each pulse.
     */
    private void tickRisingDotDamage(ServerLevel server) {
        if (this.risingDotTicks <= 0) return;

        this.risingDotTicks--;
        if (this.risingDotTicks % 10 != 0) return;

        double length = 4.25D;
        double width = 2.1D;
        Vec3 lineStart = this.risingDotCenter.m_82546_(this.risingDotDirection.m_82490_(0.85D));
        Vec3 lineEnd = this.risingDotCenter.m_82549_(this.risingDotDirection.m_82490_(length));
        var area = new net.minecraft.world.phys.AABB(lineStart, lineEnd).m_82377_(width, 10.25D, width);
        Set<LivingEntity> hitEntities = new HashSet<>();

        for (LivingEntity victim : server.m_6443_(LivingEntity.class, area, this::isDashTarget)) {
            Vec3 flatVictim = new Vec3(victim.m_20185_(), this.risingDotCenter.f_82480_, victim.m_20189_());
            if (distanceToSegmentSqr(flatVictim, lineStart, lineEnd) > width * width) continue;
            if (!hitEntities.add(victim)) continue;
            if (!victim.m_6469_(server.m_269111_().m_269333_(this), 4.25F)) continue;

            victim.m_7292_(new MobEffectInstance(MobEffects.f_19615_, 55, 0, false, true, true));
            victim.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 35, 0, false, true, true));
            victim.m_5997_(this.risingDotDirection.f_82479_ * 0.12D, 0.08D, this.risingDotDirection.f_82481_ * 0.12D);
            victim.f_19864_ = true;
        }
    }

    /**
     * A single damage stage followed by a short lingering zone in front of the caster, both aimed
     * along the direction toward the target at cast time.
     */
    private void corruptedBackhand(LivingEntity target) {
        if (!(this.m_9236_() instanceof ServerLevel server)) return;

        this.triggerAnim("main", "backhand");
        Vec3 center = this.m_20182_();
        Vec3 targetPosition = target.m_20182_();
        Vec3 direction = this.horizontalDirection(center, targetPosition);

        this.m_21573_().m_26573_();
        this.m_21563_().m_24960_(target, 70.0F, 70.0F);

        IModeNetworking.sendToAllNear(server, BlockPos.m_274561_(center.f_82479_, center.f_82480_, center.f_82481_), 88.0,
                new CorruptedKnightBackhandS2CPacket(center, targetPosition));

        Set<LivingEntity> hitEntities = new HashSet<>();
        this.applyBackhandArcDamage(server, center, direction, hitEntities);
        this.startBackhandDot(center, direction);
        this.playAttackSound();
    }

    /**
     * The keep test is a rectangle in the caster's frame: forward distance from 0.35 to 7.5 along
     * direction and at most 3.4 to either side; the box spanning center to reach only pre-filters.
     */
    private void applyBackhandArcDamage(ServerLevel server, Vec3 center, Vec3 direction, Set<LivingEntity> hitEntities) {
        double reach = 7.5D;
        double halfWidth = 3.4D;
        Vec3 side = new Vec3(-direction.f_82481_, 0.0D, direction.f_82479_);
        Vec3 arcCenter = center.m_82549_(direction.m_82490_(2.65D));
        var area = new net.minecraft.world.phys.AABB(center, center.m_82549_(direction.m_82490_(reach))).m_82377_(halfWidth, 2.6D, halfWidth);

        for (LivingEntity victim : server.m_6443_(LivingEntity.class, area, this::isDashTarget)) {
            Vec3 offset = victim.m_20182_().m_82546_(center).m_82542_(1.0D, 0.0D, 1.0D);
            double forward = offset.m_82526_(direction);
            double lateral = Math.abs(offset.m_82526_(side));
            if (forward < 0.35D || forward > reach || lateral > halfWidth) continue;

            // Victims within 3.25 forward take 1.18 times f_22281_, farther ones 0.92 times; at 14
            // that is 16.52 or 12.88.
            float damage = forward <= 3.25D
                    ? (float) (this.m_21133_(Attributes.f_22281_) * 1.18D)
                    : (float) (this.m_21133_(Attributes.f_22281_) * 0.92D);
            if (!victim.m_6469_(server.m_269111_().m_269333_(this), damage)) continue;

            hitEntities.add(victim);
            victim.m_7292_(new MobEffectInstance(MobEffects.f_19615_, 85, 1, false, true, true));
            victim.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 55, 1, false, true, true));
            victim.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 65, 0, false, true, true));

            // Push points away from a spot 2.65 ahead of the caster, scaled to 0.78, plus 0.25
            // along direction. Example: a victim straight ahead at forward 5 is pushed 0.78 + 0.25
            // = 1.03 forward.
            Vec3 slashPush = victim.m_20182_().m_82546_(arcCenter).m_82542_(1.0D, 0.0D, 1.0D);
            if (slashPush.m_82556_() < 0.001D) slashPush = direction;
            slashPush = slashPush.m_82541_().m_82490_(0.78D).m_82549_(direction.m_82490_(0.25D));
            victim.m_5997_(slashPush.f_82479_, 0.18D, slashPush.f_82481_);
            victim.f_19864_ = true;
        }
    }

    /**
     * 35 ticks with a period of 7: pulses at remaining 28, 21, 14, 7 and 0, five in all.
     */
    private void startBackhandDot(Vec3 center, Vec3 direction) {
        this.backhandDotCenter = center;
        this.backhandDotDirection = direction;
        this.backhandDotTicks = 35;
    }

    /**
     * A narrower rectangle than the cast (reach 6.5, half-width 2.75, forward from 0.20) dealing
     * 3.5 per pulse.
     */
    private void tickBackhandDotDamage(ServerLevel server) {
        if (this.backhandDotTicks <= 0) return;

        this.backhandDotTicks--;
        if (this.backhandDotTicks % 7 != 0) return;

        double reach = 6.5D;
        double halfWidth = 2.75D;
        Vec3 side = new Vec3(-this.backhandDotDirection.f_82481_, 0.0D, this.backhandDotDirection.f_82479_);
        var area = new net.minecraft.world.phys.AABB(this.backhandDotCenter,
                this.backhandDotCenter.m_82549_(this.backhandDotDirection.m_82490_(reach)))
                .m_82377_(halfWidth, 2.35D, halfWidth);
        Set<LivingEntity> hitEntities = new HashSet<>();

        for (LivingEntity victim : server.m_6443_(LivingEntity.class, area, this::isDashTarget)) {
            Vec3 offset = victim.m_20182_().m_82546_(this.backhandDotCenter).m_82542_(1.0D, 0.0D, 1.0D);
            double forward = offset.m_82526_(this.backhandDotDirection);
            double lateral = Math.abs(offset.m_82526_(side));
            if (forward < 0.20D || forward > reach || lateral > halfWidth) continue;
            if (!hitEntities.add(victim)) continue;
            if (!victim.m_6469_(server.m_269111_().m_269333_(this), 3.5F)) continue;

            victim.m_7292_(new MobEffectInstance(MobEffects.f_19615_, 42, 0, false, true, true));
            victim.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 26, 0, false, true, true));
        }
    }

    /**
     * Three stages without a shared hit set, so one victim can take both slashes and the finisher:
     * 0.72, 0.82 and 1.24 times f_22281_, at 14 that is 10.08 + 11.48 + 17.36. The second slash
     * reaches farther and wider than the first.
     */
    private void corruptedCombo(LivingEntity target) {
        if (!(this.m_9236_() instanceof ServerLevel server)) return;

        this.triggerAnim("main", "combo_3");
        Vec3 center = this.m_20182_();
        Vec3 targetPosition = target.m_20182_();
        Vec3 direction = this.horizontalDirection(center, targetPosition);

        this.m_21573_().m_26573_();
        this.m_21563_().m_24960_(target, 75.0F, 75.0F);

        IModeNetworking.sendToAllNear(server, BlockPos.m_274561_(center.f_82479_, center.f_82480_, center.f_82481_), 96.0,
                new CorruptedKnightComboS2CPacket(center, targetPosition));

        this.applyComboSlashDamage(server, center, direction, 4.25D, 2.45D,
                (float) (this.m_21133_(Attributes.f_22281_) * 0.72D), 55, 0);
        this.applyComboSlashDamage(server, center, direction, 4.85D, 2.85D,
                (float) (this.m_21133_(Attributes.f_22281_) * 0.82D), 70, 0);
        this.applyComboFinisherDamage(server, targetPosition);
        this.startComboDot(targetPosition);
        this.playAttackSound();
    }

    /**
     * Rectangle test in the caster's frame with the caller's reach and half-width; forward must be
     * at least 0.20, and witherTicks and witherAmplifier set only the f_19615_ effect, the other
     * two effects being fixed.
     */
    private void applyComboSlashDamage(ServerLevel server, Vec3 center, Vec3 direction, double reach,
                                       double halfWidth, float damage, int witherTicks, int witherAmplifier) {
        Vec3 side = new Vec3(-direction.f_82481_, 0.0D, direction.f_82479_);
        var area = new net.minecraft.world.phys.AABB(center, center.m_82549_(direction.m_82490_(reach)))
                .m_82377_(halfWidth, 2.5D, halfWidth);
        Set<LivingEntity> hitEntities = new HashSet<>();

        for (LivingEntity victim : server.m_6443_(LivingEntity.class, area, this::isDashTarget)) {
            Vec3 offset = victim.m_20182_().m_82546_(center).m_82542_(1.0D, 0.0D, 1.0D);
            double forward = offset.m_82526_(direction);
            double lateral = Math.abs(offset.m_82526_(side));
            if (forward < 0.20D || forward > reach || lateral > halfWidth) continue;
            if (!hitEntities.add(victim)) continue;
            if (!victim.m_6469_(server.m_269111_().m_269333_(this), damage)) continue;

            victim.m_7292_(new MobEffectInstance(MobEffects.f_19615_, witherTicks, witherAmplifier, false, true, true));
            victim.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 35, 0, false, true, true));
            victim.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 45, 0, false, true, true));
        }
    }

    /**
     * Circle of 4.15 around the target's cast-time position, independent of who the slashes hit.
     */
    private void applyComboFinisherDamage(ServerLevel server, Vec3 targetPosition) {
        double radius = 4.15D;
        var area = new net.minecraft.world.phys.AABB(targetPosition, targetPosition).m_82377_(radius, 2.7D, radius);
        float damage = (float) (this.m_21133_(Attributes.f_22281_) * 1.24D);

        for (LivingEntity victim : server.m_6443_(LivingEntity.class, area, this::isDashTarget)) {
            if (victim.m_20238_(targetPosition) > radius * radius) continue;
            if (!victim.m_6469_(server.m_269111_().m_269333_(this), damage)) continue;

            victim.m_7292_(new MobEffectInstance(MobEffects.f_19615_, 105, 1, false, true, true));
            victim.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 65, 1, false, true, true));
            victim.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 75, 0, false, true, true));
        }
    }

    /**
     * 35 ticks with a period of 5: pulses at remaining 30 down to 0, seven pulses of 3.75 in a
     * 3.15 radius.
     */
    private void startComboDot(Vec3 center) {
        this.comboDotCenter = center;
        this.comboDotTicks = 35;
    }

    private void tickComboDotDamage(ServerLevel server) {
        if (this.comboDotTicks <= 0) return;

        this.comboDotTicks--;
        if (this.comboDotTicks % 5 != 0) return;

        double radius = 3.15D;
        var area = new net.minecraft.world.phys.AABB(this.comboDotCenter, this.comboDotCenter).m_82377_(radius, 2.2D, radius);
        Set<LivingEntity> hitEntities = new HashSet<>();
        for (LivingEntity victim : server.m_6443_(LivingEntity.class, area, this::isDashTarget)) {
            if (victim.m_20238_(this.comboDotCenter) > radius * radius) continue;
            if (!hitEntities.add(victim)) continue;
            if (!victim.m_6469_(server.m_269111_().m_269333_(this), 3.75F)) continue;

            victim.m_7292_(new MobEffectInstance(MobEffects.f_19615_, 45, 0, false, true, true));
            victim.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 24, 0, false, true, true));
        }
    }

    /**
     * The tear hits a rectangle in front of the caster, then the growing zone starts at the
     * target's position and the f_22281_ modifier is applied to this entity; the extra sound is
     * issued at the target's block position.
     */
    private void corruptedBleed(LivingEntity target) {
        if (!(this.m_9236_() instanceof ServerLevel server)) return;

        this.triggerAnim("main", "bleed");
        Vec3 center = this.m_20182_();
        Vec3 targetPosition = target.m_20182_();
        Vec3 direction = this.horizontalDirection(center, targetPosition);

        this.m_21573_().m_26573_();
        this.m_21563_().m_24960_(target, 80.0F, 80.0F);

        IModeNetworking.sendToAllNear(server, BlockPos.m_274561_(targetPosition.f_82479_, targetPosition.f_82480_, targetPosition.f_82481_), 112.0,
                new CorruptedKnightBleedS2CPacket(center, targetPosition));

        this.applyBleedTearDamage(server, center, direction);
        this.startBleedDot(targetPosition);
        this.startBleedAttackBuff(server);
        this.playAttackSound();
        server.m_5594_(null, BlockPos.m_274561_(targetPosition.f_82479_, targetPosition.f_82480_, targetPosition.f_82481_),
                net.minecraft.sounds.SoundEvents.f_12377_.m_203334_(),
                SoundSource.HOSTILE, 0.95F, 0.58F);
    }

    /**
     * The box spans from one side corner at the caster to the opposite far corner, widened by 0.5;
     * the keep test allows forward from -0.5 (slightly behind) to 6.5 and up to 3.25 to either
     * side.
     */
    private void applyBleedTearDamage(ServerLevel server, Vec3 center, Vec3 direction) {
        double reach = 6.5D;
        double halfWidth = 3.25D;
        Vec3 side = new Vec3(-direction.f_82481_, 0.0D, direction.f_82479_);
        var area = new net.minecraft.world.phys.AABB(center.m_82546_(side.m_82490_(halfWidth)),
                center.m_82549_(direction.m_82490_(reach)).m_82549_(side.m_82490_(halfWidth)))
                .m_82377_(0.5D, 2.9D, 0.5D);
        Set<LivingEntity> hitEntities = new HashSet<>();

        for (LivingEntity victim : server.m_6443_(LivingEntity.class, area, this::isDashTarget)) {
            Vec3 offset = victim.m_20182_().m_82546_(center).m_82542_(1.0D, 0.0D, 1.0D);
            double forward = offset.m_82526_(direction);
            double lateral = Math.abs(offset.m_82526_(side));
            if (forward < -0.5D || forward > reach || lateral > halfWidth) continue;
            if (!hitEntities.add(victim)) continue;
            // 1.18 times f_22281_ (16.52 at 14), followed by five effects with the highest
            // amplifiers in this class, up to 3 on f_19597_.
            if (!victim.m_6469_(server.m_269111_().m_269333_(this),
                    (float) (this.m_21133_(Attributes.f_22281_) * 1.18D))) continue;

            victim.m_7292_(new MobEffectInstance(MobEffects.f_19615_, 160, 2, false, true, true));
            victim.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 120, 3, false, true, true));
            victim.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 150, 1, false, true, true));
            victim.m_7292_(new MobEffectInstance(MobEffects.f_19610_, 70, 0, false, true, true));
            victim.m_7292_(new MobEffectInstance(MobEffects.f_19604_, 90, 0, false, true, true));
        }
    }

    /**
     * 140 ticks pulsing at remaining 130 down to 0, fourteen pulses of 5.5 each.
     */
    private void startBleedDot(Vec3 center) {
        this.bleedDotCenter = center;
        this.bleedDotTicks = 140;
    }

    private void tickBleedDotDamage(ServerLevel server) {
        if (this.bleedDotTicks <= 0) return;

        this.bleedDotTicks--;
        if (this.bleedDotTicks % 10 != 0) return;

        // Radius grows with elapsed time: progress = 1 - remaining / 140, radius = 3.5 + 8.5 ×
        // progress capped at 10. At remaining 130 it is about 4.11, at 70 it is 7.75, and from
        // remaining 30 on the cap holds, since 3.5 + 8.5 × 0.786 already exceeds 10.
        double progress = 1.0D - (this.bleedDotTicks / 140.0D);
        double radius = Math.min(10.0D, 3.5D + progress * 8.5D);
        var area = new net.minecraft.world.phys.AABB(this.bleedDotCenter, this.bleedDotCenter).m_82377_(radius, 2.4D, radius);
        Set<LivingEntity> hitEntities = new HashSet<>();
        for (LivingEntity victim : server.m_6443_(LivingEntity.class, area, this::isDashTarget)) {
            if (victim.m_20238_(this.bleedDotCenter) > radius * radius) continue;
            if (!hitEntities.add(victim)) continue;
            if (!victim.m_6469_(server.m_269111_().m_269333_(this), 5.5F)) continue;

            victim.m_7292_(new MobEffectInstance(MobEffects.f_19615_, 80, 1, false, true, true));
            victim.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 55, 2, false, true, true));
            victim.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 65, 1, false, true, true));
        }
    }

    /**
     * Sets 200 ticks, then swaps the modifier: a MULTIPLY_TOTAL of 0.15 scales the final f_22281_
     * value by 1.15, so 14 becomes 16.1 and every multiplier-based hit in this class grows while
     * it lasts.
     */
    private void startBleedAttackBuff(ServerLevel server) {
        this.bleedBuffTicks = 200;
        AttributeInstance attack = this.m_21051_(Attributes.f_22281_);
        if (attack != null) {
            // Removing by id first makes a recast during an active buff refresh it instead of
            // adding a second modifier under the same id.
            attack.m_22120_(BLEED_ATTACK_BUFF_UUID);
            attack.m_22118_(new AttributeModifier(BLEED_ATTACK_BUFF_UUID, "Corrupted Knight bleed empowerment",
                    0.15D, AttributeModifier.Operation.MULTIPLY_TOTAL));
        }
        // Runs one buff tick at once, so the counter is 199 after the cast; m_8024_ had already
        // ticked the buff earlier in the same call, before the ability fired.
        this.tickBleedAttackBuff(server);
    }

    private void tickBleedAttackBuff(ServerLevel server) {
        if (this.bleedBuffTicks <= 0) return;

        this.bleedBuffTicks--;
        // Particle spawns are gated by f_19797_ rather than by bleedBuffTicks, so they land on
        // every fourth value of f_19797_.
        if (this.f_19797_ % 4 == 0) {
            server.m_8767_(BLEED_BUFF_PARTICLE, this.m_20185_(), this.m_20186_() + 0.12D, this.m_20189_(),
                    18, 0.95D, 0.08D, 0.95D, 0.02D);
        }

        // Checked after the decrement, so the modifier is removed on the tick the counter reaches
        // zero; if it is already zero on entry the early return skips removal.
        if (this.bleedBuffTicks <= 0) {
            AttributeInstance attack = this.m_21051_(Attributes.f_22281_);
            if (attack != null) attack.m_22120_(BLEED_ATTACK_BUFF_UUID);
        }
    }

    /**
     * The direction keeps only x and z; when the flattened difference is under about 0.0316 units
     * long (squared below 0.001) it returns +Z, so callers always get a usable horizontal
     * direction, even when the target stands directly above or below.
     */
    private static Vec3 horizontalDirection(Vec3 from, Vec3 to) {
        Vec3 direction = to.m_82546_(from).m_82542_(1.0D, 0.0D, 1.0D);
        if (direction.m_82556_() < 0.001D) return new Vec3(0.0D, 0.0D, 1.0D);
        return direction.m_82541_();
    }

    /**
     * Squared distance from point to the nearest spot on the segment; t places that spot as a
     * fraction of the segment, clamped to [0,1], so ends are rounded like a capsule. Example:
     * start (0,0,0), end (10,0,0), point (12,0,1): t = 1.2 clamps to 1, nearest is (10,0,0),
     * result 4 + 1 = 5.
     */
    private static double distanceToSegmentSqr(Vec3 point, Vec3 start, Vec3 end) {
        Vec3 segment = end.m_82546_(start);
        double lengthSqr = segment.m_82556_();
        // A segment shorter than 0.01 is treated as its start point, avoiding division by a
        // near-zero length.
        if (lengthSqr <= 0.0001D) return point.m_82557_(start);

        double t = point.m_82546_(start).m_82526_(segment) / lengthSqr;
        t = Math.max(0.0D, Math.min(1.0D, t));
        Vec3 nearest = start.m_82549_(segment.m_82490_(t));
        return point.m_82557_(nearest);
    }

    @Override
    public boolean m_7327_(net.minecraft.world.entity.Entity target) {
        // Basic attacks are refused during the first part of an ability lockout and allowed in its
        // last 12 ticks; after a slam's 48-tick lockout they resume 36 ticks later.
        if (this.abilityRecoveryTicks > 12) return false;

        boolean hit = super.m_7327_(target);
        // The sound, animation, packet and extra effect run only when the parent call returned
        // true and m_5776_ is false.
        if (!hit || this.m_9236_().m_5776_()) return hit;

        this.playAttackSound();
        // Five even outcomes from m_188503_(5): values 0 to 3 map to named swings and 4 falls to
        // the default thrust animation, which the thrust ability also uses.
        String anim = switch (this.f_19796_.m_188503_(5)) {
            case 0 -> "light_right";
            case 1 -> "light_left";
            case 2 -> "overhead";
            case 3 -> "horizontal";
            default -> "thrust";
        };
        this.triggerAnim("main", anim);
        if (target instanceof LivingEntity living) {
            this.sendBasicAttackLightEffect(living);
            living.m_7292_(new MobEffectInstance(MobEffects.f_19615_, 80, 0, false, true, true));
        }
        return hit;
    }

    private void playAttackSound() {
        if (this.m_9236_() instanceof ServerLevel server) {
            // Pitch spreads from 0.98 by up to 0.04, scaled by m_188501_.
            server.m_5594_(null, this.m_20183_(), ModSounds.CORRUPTED_KNIGHT_ATTACK.get(),
                    SoundSource.HOSTILE, 1.2F, 0.98F + this.f_19796_.m_188501_() * 0.04F);
        }
    }

    private void sendBasicAttackLightEffect(LivingEntity target) {
        if (!(this.m_9236_() instanceof ServerLevel server)) return;

        Vec3 bossPosition = this.m_20182_();
        Vec3 targetPosition = target.m_20182_();
        // Addressed around the attacker's position with a 64 radius, smaller than any ability
        // packet here.
        IModeNetworking.sendToAllNear(
                server,
                BlockPos.m_274561_(bossPosition.f_82479_, bossPosition.f_82480_, bossPosition.f_82481_),
                64.0,
                new CorruptedKnightLightS2CPacket(bossPosition, targetPosition)
        );
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // When the m_188501_ roll is below 0.18, m_5776_ is false and the source lacks the
        // f_276146_ tag, the block animation plays and the amount is cut to 45%, so 20 becomes 9.
        if (!this.m_9236_().m_5776_() && this.f_19796_.m_188501_() < 0.18F && !source.m_269533_(DamageTypeTags.f_276146_)) {
            this.triggerAnim("main", "block");
            amount *= 0.45F;
        }

        boolean hurt = super.m_6469_(source, amount);
        // The hurt animation is skipped when the parent call returned false or when m_21224_ is
        // true, so a killing blow does not override the death animation.
        if (hurt && !this.m_9236_().m_5776_() && !this.m_21224_()) this.triggerAnim("main", "hurt");
        return hurt;
    }

    @Override
    public void m_6667_(DamageSource source) {
        // Triggered before the parent call so the death animation is queued first.
        if (!this.m_9236_().m_5776_()) this.triggerAnim("main", "death");
        super.m_6667_(source);
    }

    @Override
    public boolean m_6779_(LivingEntity target) {
        // Servant combatants follow necromancy target rules, others follow MobAlignment; both
        // still need the parent check to pass.
        if (NecromancyServantData.isServantCombatant(this)) {
            return NecromancyRitualManager.canServantAdoptTarget(this, target) && super.m_6779_(target);
        }
        return MobAlignment.canTarget(this, target) && super.m_6779_(target);
    }

    @Override
    public boolean m_7307_(net.minecraft.world.entity.Entity entity) {
        // Either extra alliance rule or the parent's own answer makes the entity an ally.
        if (NecromancyServantData.isServantCombatant(this)) {
            return NecromancyServantData.isNecromancyAlly(this, entity) || super.m_7307_(entity);
        }
        return entity instanceof LivingEntity living && MobAlignment.arePermanentAllies(this, living) || super.m_7307_(entity);
    }

    @Override
    public MobType m_6336_() {
        return MobType.f_21641_;
    }

    /**
     * Controller "main" with a transition length of 3; each key here must match a string passed to
     * triggerAnim elsewhere in this class, and a triggered animation plays over the base loop
     * picked by mainAnimation.
     */
    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new AnimationController<>(this, "main", 3, this::mainAnimation)
                .triggerableAnim("spawn",  SPAWN)
                .triggerableAnim("hurt",   HURT)
                .triggerableAnim("block",  BLOCK)
                .triggerableAnim("death",  DEATH)
                .triggerableAnim("pulse",  PULSE)
                .triggerableAnim("taunt",  TAUNT)
                .triggerableAnim("light_right", LIGHT_RIGHT)
                .triggerableAnim("light_left", LIGHT_LEFT)
                .triggerableAnim("overhead", OVERHEAD)
                .triggerableAnim("rising", RISING)
                .triggerableAnim("horizontal", HORIZONTAL)
                .triggerableAnim("thrust", THRUST)
                .triggerableAnim("spin_cleave", SPIN_CLEAVE)
                .triggerableAnim("backhand", BACKHAND)
                .triggerableAnim("ground_slam", GROUND_SLAM)
                .triggerableAnim("combo_3", COMBO_3)
                .triggerableAnim("dash_slash", DASH_SLASH)
                .triggerableAnim("bleed", BLEED));
    }

    /**
     * Base state each frame: when moving, RUN if a target exists more than 10 units away (squared
     * 100), otherwise WALK; when still, IDLE.
     */
    private PlayState mainAnimation(AnimationState<CorruptedKnightEntity> state) {
        LivingEntity target = this.m_5448_();
        if (state.isMoving()) {
            return state.setAndContinue(target != null && this.m_20280_(target) > 100.0D ? RUN : WALK);
        }
        return state.setAndContinue(IDLE);
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.cache;
    }

    @Override
    public String getGeoAssetName() {
        return "corrupted_knight";
    }

    @Override
    public float getModelYawOffset() {
        return 0.0F;
    }

    @Override
    public float getModelScale() {
        return 1.0F;
    }

    @Override
    protected SoundEvent m_7515_() {
        return ModSounds.CORRUPTED_KNIGHT_AMBIENT.get();
    }

    @Override
    protected SoundEvent m_7975_(DamageSource source) {
        return ModSounds.CORRUPTED_KNIGHT_HURT.get();
    }

    @Override
    protected SoundEvent m_5592_() {
        return ModSounds.CORRUPTED_KNIGHT_DEATH.get();
    }

    @Override
    public int m_8100_() {
        return 200;
    }

    @Override
    protected void m_7355_(BlockPos pos, BlockState state) {
        // Step sound at volume 0.42 with pitch between 0.96 and 1.04, scaled by m_188501_.
        this.m_5496_(ModSounds.CORRUPTED_KNIGHT_STEP.get(), 0.42F, 0.96F + this.f_19796_.m_188501_() * 0.08F);
    }

    @Override
    public void m_6457_(ServerPlayer player) {
        super.m_6457_(player);
        // Passes the player to bossEvent.m_6543_ after the parent call; m_6452_ below passes the
        // same player to m_6539_.
        this.bossEvent.m_6543_(player);
    }

    @Override
    public void m_6452_(ServerPlayer player) {
        super.m_6452_(player);
        this.bossEvent.m_6539_(player);
    }
}
