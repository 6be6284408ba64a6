/*
 * Defines a hostile werewolf mob whose server-side step freezes it for a spawn howl, moves it
 * around wolfsbane blocks and drops or refuses targets shielded by wolfsbane or a repellent
 * potion. With no usable target, it stalks nearby repellent-protected players or tracks hidden
 * players and villagers by smell. The two targeting predicates feed both the goal selectors and
 * the per-step target checks, so a change to one usually needs the other. Daytime in one dimension
 * converts it through the village event helpers, and on a night whose moon phase is 0 it gains
 * damage and speed modifiers. Identity data (wild flag, sight range) lives in persistent data and
 * is mirrored into the save tag.
 */
package com.nortevia.entity;

import com.nortevia.event.PotionEffectEvents;
import com.nortevia.event.WerewolfVillageEvents;
import com.nortevia.item.BloodIdentityData;
import com.nortevia.necromancy.NecromancyRitualManager;
import com.nortevia.necromancy.NecromancyServantData;
import com.nortevia.registry.ModBlocks;
import com.nortevia.registry.ModItems;
import com.nortevia.registry.ModSounds;

import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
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
import net.minecraft.world.entity.ambient.Bat;
import net.minecraft.world.entity.animal.AbstractGolem;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

public class WerewolfEntity extends Monster implements GeoEntity, IModeGeoEntity {
    /**
     * Persistent-data and save-tag key for the wild flag; it is public so the village event
     * helpers can read or set it under the same name.
     */
    public static final String WILD_WEREWOLF_TAG = "iModeWildWerewolf";
    private static final String SIGHT_RANGE_TAG = "iModeWerewolfSightRange";
    private static final String MODEL_VARIANT_TAG = "iModeWerewolfModelVariant";
    private static final String SPAWN_SOUND_PLAYED_TAG = "iModeWerewolfSpawnSoundPlayed";
    private static final String SPAWN_HOWL_TICKS_TAG = "iModeWerewolfSpawnHowlTicks";
    /**
     * Length of the post-spawn freeze: playSpawnHowlOnce sets the counter to this value, and the
     * main step counts it down by one per call.
     */
    private static final int SPAWN_HOWL_TICKS = 60;
    /**
     * Synced flag choosing between the two geo assets; it is registered as false and randomized by
     * the server in the constructor.
     */
    private static final EntityDataAccessor<Boolean> MODEL_VARIANT = SynchedEntityData.m_135353_(WerewolfEntity.class, EntityDataSerializers.f_135035_);
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.werewolf.idle");
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("animation.werewolf.walk");
    private static final RawAnimation RUN = RawAnimation.begin().thenLoop("animation.werewolf.run");
    private static final RawAnimation ATTACK = RawAnimation.begin().thenPlay("animation.werewolf.attack");
    private static final RawAnimation HIT = RawAnimation.begin().thenPlay("animation.werewolf.hit");
    private static final RawAnimation DEATH = RawAnimation.begin().thenPlay("animation.werewolf.death");

    /**
     * Fixed UUIDs let setFullMoonModifier remove last step's modifier by identity before deciding
     * whether to add it again.
     */
    private static final UUID FULL_MOON_DAMAGE_UUID = UUID.fromString("c8e98512-0741-441f-a4ed-c30cce78e6de");
    private static final UUID FULL_MOON_SPEED_UUID = UUID.fromString("a0b8f2f3-0f4c-4d37-9f6e-a266e487665d");

    private final AnimatableInstanceCache animationCache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Starts at 120 rather than 0, so a freshly created werewolf cannot leap until 120 server
     * steps have counted it down.
     */
    private int leapCooldown = 120;
    private int repellentStalkCooldown = 0;
    private int sniffCooldown = 0;
    private int wolfsbaneAvoidCooldown = 0;
    /**
     * Cached sight range; 0 means not loaded yet, which getSightRangeBlocks treats as the signal
     * to read or roll a value.
     */
    private int sightRangeBlocks = 0;
    /**
     * Last known prey position, updated while a target is valid or rejected and used by the sniff
     * logic to keep searching after contact is lost.
     */
    private Vec3 lastSeenPreyPos = null;
    private boolean spawnSoundPlayed;
    private int spawnHowlTicks;

    /**
     * Runs on both sides, but only the server rolls the model variant; clients get the value
     * through the synced data.
     */
    public WerewolfEntity(EntityType<? extends WerewolfEntity> type, Level level) {
        super(type, level);
        this.f_21364_ = 18;
        this.m_274367_(2.0F);
        if (!level.m_5776_()) {
            this.f_19804_.m_135381_(MODEL_VARIANT, this.f_19796_.m_188499_());
        }
    }

    /**
     * Registers the variant flag with false as its default, before the constructor's server-side
     * roll overwrites it.
     */
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(MODEL_VARIANT, false);
    }

    public boolean usesAlternateModel() {
        return this.f_19804_.m_135370_(MODEL_VARIANT);
    }

    /**
     * Base stats extending the monster defaults; the 13.0 and 0.28 entries are the two attributes
     * the full-moon modifiers multiply.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 50.0D)
                .m_22268_(Attributes.f_22279_, 0.28D)
                .m_22268_(Attributes.f_22281_, 13.0D)
                .m_22268_(Attributes.f_22282_, 1.10D)
                .m_22268_(Attributes.f_22284_, 6.0D)
                .m_22268_(Attributes.f_22278_, 0.24D)
                .m_22268_(Attributes.f_22277_, 48.0D);
    }

    @Override
    protected void m_8099_() {
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        this.f_21345_.m_25352_(2, new WerewolfMeleeAttackGoal(this, 1.34D, true));
        this.f_21345_.m_25352_(5, new WaterAvoidingRandomStrollGoal(this, 0.92D));
        this.f_21345_.m_25352_(6, new LookAtPlayerGoal(this, Player.class, 16.0F));
        this.f_21345_.m_25352_(7, new RandomLookAroundGoal(this));

        this.f_21346_.m_25352_(1, new HurtByTargetGoal(this));
        // Players and villagers use the hard predicate, which adds the sight-range limit and a
        // reachable path on top of the shared exclusions.
        this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, Player.class, 10, true, false, this::canWerewolfHardTarget));
        this.f_21346_.m_25352_(3, new NearestAttackableTargetGoal<>(this, Villager.class, 10, true, false, this::canWerewolfHardTarget));
        this.f_21346_.m_25352_(4, new NearestAttackableTargetGoal<>(this, LivingEntity.class, 10, true, false, this::canWerewolfTarget));
    }

    /**
     * Writes only persistent data; the save tag copy is produced at save time from isWildWerewolf.
     */
    public void setWildWerewolf(boolean wild) {
        this.getPersistentData().m_128379_(WILD_WEREWOLF_TAG, wild);
    }

    /**
     * Reading has a side effect: a missing flag is stored as true, so an untagged werewolf counts
     * as wild from then on.
     */
    public boolean isWildWerewolf() {
        if (!this.getPersistentData().m_128441_(WILD_WEREWOLF_TAG)) {
            this.getPersistentData().m_128379_(WILD_WEREWOLF_TAG, true);
        }
        return this.getPersistentData().m_128471_(WILD_WEREWOLF_TAG);
    }

    /**
     * Rolls once per entity and stores the roll, so the range survives reloads. A draw of 0 to 25
     * gives 15 to 40, the same band the clamp forces on stored values. For example, a stored 55
     * loads as 40.
     */
    public int getSightRangeBlocks() {
        if (this.sightRangeBlocks <= 0) {
            if (this.getPersistentData().m_128441_(SIGHT_RANGE_TAG)) {
                this.sightRangeBlocks = Math.max(15, Math.min(40, this.getPersistentData().m_128451_(SIGHT_RANGE_TAG)));
            } else {
                this.sightRangeBlocks = 15 + this.f_19796_.m_188503_(26);
                this.getPersistentData().m_128405_(SIGHT_RANGE_TAG, this.sightRangeBlocks);
            }
        }
        return this.sightRangeBlocks;
    }

    /**
     * Predicate for general targeting and for the attack check further down. A necromancy servant
     * skips all werewolf rules and defers to the ritual manager. Players and villagers are routed
     * to the stricter hard check, and other creatures only need to pass MobAlignment.
     */
    private boolean canWerewolfTarget(LivingEntity target) {
        if (NecromancyServantData.isServantCombatant(this)) return NecromancyRitualManager.canServantAdoptTarget(this, target);
        if (target == this || !target.m_6084_() || isIgnoredWerewolfPrey(target) || isUntargetablePlayer(target) || isNearWolfsbaneBarrier(target.m_20183_()) || isProtectedByBeastRepellent(target)) {
            return false;
        }
        if (target instanceof Player || target instanceof Villager) {
            return canWerewolfHardTarget(target);
        }
        return MobAlignment.canTarget(this, target, true);
    }

    /**
     * Stricter predicate for players and villagers. After the shared exclusions and alignment, the
     * target must lie within the sight range, which is compared squared: a range of 20 rejects
     * anything past 400 squared blocks. It must also pass hasClearHuntAccess.
     */
    private boolean canWerewolfHardTarget(LivingEntity target) {
        if (NecromancyServantData.isServantCombatant(this)) return NecromancyRitualManager.canServantAdoptTarget(this, target);
        if (target == this || !target.m_6084_() || isIgnoredWerewolfPrey(target) || isUntargetablePlayer(target) || isNearWolfsbaneBarrier(target.m_20183_()) || isProtectedByBeastRepellent(target)) {
            return false;
        }
        if (!MobAlignment.canTarget(this, target, true)) return false;
        double max = this.getSightRangeBlocks();
        if (this.m_20280_(target) > max * max) return false;
        return this.hasClearHuntAccess(target);
    }

    /**
     * Players for whom either flag check is true are never hunted, retaliated against or sniffed
     * out.
     */
    private static boolean isUntargetablePlayer(LivingEntity target) {
        return target instanceof Player player && (player.m_7500_() || player.m_5833_());
    }

    /**
     * Prey the werewolf ignores entirely, including spirits or ghosts as judged by the spirit
     * helper.
     */
    private static boolean isIgnoredWerewolfPrey(LivingEntity target) {
        return target instanceof Bat || target instanceof CrowEntity || target instanceof EnderMan || SpiritInteractionHelper.isSpiritOrGhost(target);
    }

    /**
     * All three conditions must hold: line of sight, no wolfsbane sampled along the straight line,
     * and a navigation path to the target that reports it can reach it. A visible target across a
     * gap with no reaching path is refused.
     */
    private boolean hasClearHuntAccess(LivingEntity target) {
        if (!this.m_142582_(target)) return false;
        if (this.hasWolfsbaneBetween(this.m_20182_(), target.m_20182_())) return false;
        Path path = this.m_21573_().m_6570_(target, 0);
        return path != null && path.m_77403_();
    }

    /**
     * Only server players can carry the repellent check, so client-side player instances never
     * count as protected.
     */
    private static boolean isProtectedByBeastRepellent(LivingEntity target) {
        return target instanceof ServerPlayer player && PotionEffectEvents.hasWolfsbaneRepellent(player);
    }

    /**
     * A target is treated as shielded when any wolfsbane lies within 2 blocks horizontally, from
     * one block below it to nine above.
     */
    private boolean isNearWolfsbaneBarrier(BlockPos center) {
        return this.findNearestWolfsbane(center, 2) != null;
    }

    /**
     * Scans a box of radius blocks horizontally, from 1 below to 9 above the center, and keeps the
     * position with the smallest squared distance. With radius 2 that is 5 by 11 by 5, or 275
     * positions. It returns null on the client and when nothing is found.
     */
    private BlockPos findNearestWolfsbane(BlockPos center, int radius) {
        if (this.m_9236_().m_5776_()) return null;
        BlockPos nearest = null;
        double best = Double.MAX_VALUE;
        for (BlockPos pos : BlockPos.m_121940_(center.m_7918_(-radius, -1, -radius), center.m_7918_(radius, 9, radius))) {
            // Positions the level reports as unavailable are skipped rather than read.
            if (!this.m_9236_().m_46805_(pos)) continue;
            if (!this.isWolfsbaneBlock(this.m_9236_().m_8055_(pos))) continue;
            double dist = pos.m_123331_(center);
            if (dist < best) {
                best = dist;
                nearest = pos.m_7949_();
            }
        }
        return nearest;
    }

    private boolean isWolfsbaneBlock(BlockState state) {
        return state.m_60713_(ModBlocks.WOLFSBANE_CROP.get()) || state.m_60713_(ModBlocks.WOLFSBANE.get());
    }

    /**
     * Returns true whenever wolfsbane is in play, which makes the caller drop its target for this
     * step. With a target, it samples the line toward the target with a vertical reach of 7.
     * Without one, it only checks a radius of 1 around the werewolf.
     */
    private boolean steerAroundWolfsbane() {
        LivingEntity target = this.m_5448_();
        BlockPos wolfsbane = target != null
                ? this.findWolfsbaneBetween(this.m_20182_(), target.m_20182_(), 7)
                : this.findNearestWolfsbane(this.m_20183_(), 1);
        if (wolfsbane == null) return false;
        // While the avoidance cooldown runs and the current path is not finished, the detour
        // already chosen is kept instead of being replanned each step.
        if (this.wolfsbaneAvoidCooldown > 0 && !this.m_21573_().m_26571_()) return true;

        Vec3 contour = this.chooseWolfsbaneContourPoint(wolfsbane, target == null ? null : target.m_20182_());
        // If neither side has a path, the werewolf stops in place rather than walking into the
        // plant.
        if (contour == null) {
            this.m_21573_().m_26573_();
            return true;
        }
        this.m_21573_().m_26519_(contour.f_82479_, contour.f_82480_, contour.f_82481_, 1.02D);
        // Waits 36 to 57 steps before another detour may be planned.
        this.wolfsbaneAvoidCooldown = 36 + this.f_19796_.m_188503_(22);
        return true;
    }

    /**
     * Picks a point beside the plant. away is the flat unit direction from the plant's center to
     * the werewolf, and tangent is that direction turned 90 degrees. The candidates are 3.5 blocks
     * out and 6 blocks to either side. For example, a werewolf due east of the plant gets away
     * (1,0,0), tangent (0,0,1), and tries center plus (3.5, 0, 6) and (3.5, 0, -6).
     */
    private Vec3 chooseWolfsbaneContourPoint(BlockPos wolfsbane, Vec3 desiredTarget) {
        Vec3 center = Vec3.m_82512_(wolfsbane);
        Vec3 away = this.m_20182_().m_82546_(center).m_82542_(1.0D, 0.0D, 1.0D);
        // When standing almost on the plant's center the direction is undefined, so a random flat
        // direction is used instead before normalizing.
        if (away.m_82556_() < 0.001D) {
            away = new Vec3(this.f_19796_.m_188500_() - 0.5D, 0.0D, this.f_19796_.m_188500_() - 0.5D);
        }
        away = away.m_82541_();
        Vec3 tangent = new Vec3(-away.f_82481_, 0.0D, away.f_82479_);

        Vec3 best = null;
        double bestScore = Double.MAX_VALUE;
        for (int side : new int[]{1, -1}) {
            Vec3 candidate = center.m_82549_(away.m_82490_(3.5D)).m_82549_(tangent.m_82490_(side * 6.0D));
            // The candidate's height comes from the target when one exists, otherwise from the
            // werewolf's own height; the same y is used for pathing and for the result.
            double y = desiredTarget == null ? this.m_20186_() : desiredTarget.f_82480_;
            Path path = this.m_21573_().m_7864_(new BlockPos(
                    (int) Math.floor(candidate.f_82479_),
                    (int) Math.floor(y),
                    (int) Math.floor(candidate.f_82481_)), 0);
            // Sides that navigation cannot path to are skipped; if both fail, the method returns
            // null.
            if (path == null) continue;

            // With a target, the side closer to the target wins; without one, the side closer to
            // the werewolf wins.
            double score = desiredTarget == null
                    ? this.m_20182_().m_82557_(candidate)
                    : candidate.m_82557_(desiredTarget);
            if (score < bestScore) {
                bestScore = score;
                best = new Vec3(candidate.f_82479_, y, candidate.f_82481_);
            }
        }
        return best;
    }

    private boolean hasWolfsbaneBetween(Vec3 from, Vec3 to) {
        return this.findWolfsbaneBetween(from, to, 1) != null;
    }

    /**
     * Samples the segment at least every half block horizontally. A 10-block gap gives ceil(20) =
     * 20 steps and 21 samples; very short gaps still get 4 steps. Around each sample it checks a
     * 3-wide box spanning verticalRadius blocks up and down and returns the first wolfsbane hit,
     * not the nearest.
     */
    private BlockPos findWolfsbaneBetween(Vec3 from, Vec3 to, int verticalRadius) {
        Vec3 delta = to.m_82546_(from);
        double horizontal = Math.sqrt(delta.f_82479_ * delta.f_82479_ + delta.f_82481_ * delta.f_82481_);
        int steps = Math.max(4, (int) Math.ceil(horizontal * 2.0D));
        for (int i = 0; i <= steps; i++) {
            double t = (double) i / (double) steps;
            Vec3 sample = from.m_82549_(delta.m_82490_(t));
            BlockPos center = new BlockPos((int) Math.floor(sample.f_82479_), (int) Math.floor(sample.f_82480_), (int) Math.floor(sample.f_82481_));
            for (BlockPos pos : BlockPos.m_121940_(center.m_7918_(-1, -verticalRadius, -1), center.m_7918_(1, verticalRadius, 1))) {
                if (!this.m_9236_().m_46805_(pos)) continue;
                if (this.isWolfsbaneBlock(this.m_9236_().m_8055_(pos))) return pos.m_7949_();
            }
        }
        return null;
    }

    @Override
    public void m_8107_() {
        if (!this.m_9236_().m_5776_()) {
            // The howl is started before the counter is checked, so the very first server step
            // already freezes the werewolf and the 60-step count begins there.
            this.playSpawnHowlOnce();
            if (this.spawnHowlTicks > 0) {
                this.spawnHowlTicks--;
                this.holdSpawnHowlPose();
                // Run the tick with AI disabled so the werewolf stays frozen while howling
                boolean previouslyNoAi = this.m_21525_();
                this.m_21557_(true);
                // finally restores the earlier no-AI flag even if the parent step throws, so a
                // freeze never leaves the werewolf permanently inert.
                try {
                    super.m_8107_();
                } finally {
                    this.m_21557_(previouslyNoAi);
                }
                return;
            }
        }
        super.m_8107_();
    }

    /**
     * Clears navigation, target and aggression, zeroes the movement inputs and keeps only vertical
     * velocity, so the werewolf still falls but cannot drift sideways while howling.
     */
    private void holdSpawnHowlPose() {
        this.m_21573_().m_26573_();
        this.m_6710_(null);
        this.m_6862_(false);
        this.m_21570_(0.0F);
        this.m_21567_(0.0F);
        this.m_21564_(0.0F);
        Vec3 movement = this.m_20184_();
        this.m_20334_(0.0D, movement.f_82480_, 0.0D);
    }

    @Override
    protected void m_8024_() {
        super.m_8024_();
        this.ensureWerewolfIdentityDefaults();
        if (this.tryDaytimeShift()) return;
        this.updateFullMoonBuff();

        if (this.leapCooldown > 0) this.leapCooldown--;
        if (this.sniffCooldown > 0) this.sniffCooldown--;
        if (this.wolfsbaneAvoidCooldown > 0) this.wolfsbaneAvoidCooldown--;

        boolean avoidingWolfsbane = this.steerAroundWolfsbane();
        LivingEntity target = this.m_5448_();
        if (avoidingWolfsbane) {
            this.m_6710_(null);
            target = null;
        }
        if (target != null) {
            // A target shielded by repellent, wolfsbane, player flags or a blocked hunt path is
            // dropped together with the current path, but its position is still recorded so the
            // sniff logic can circle back.
            if (isProtectedByBeastRepellent(target) || isUntargetablePlayer(target) || isIgnoredWerewolfPrey(target) || isNearWolfsbaneBarrier(target.m_20183_()) || hasWolfsbaneBetween(this.m_20182_(), target.m_20182_()) || ((target instanceof Player || target instanceof Villager) && !this.hasClearHuntAccess(target))) {
                if (target.m_6084_() && !isIgnoredWerewolfPrey(target)) this.lastSeenPreyPos = target.m_20182_();
                this.m_6710_(null);
                this.m_21573_().m_26573_();
                target = null;
            } else if (target.m_6084_()) {
                this.lastSeenPreyPos = target.m_20182_();
            }
        }

        // Servants under necromancy control never stalk or sniff on their own.
        if (target == null) {
            if (!NecromancyServantData.isServantCombatant(this)) {
                stalkRepelledPlayers();
                sniffForHiddenPrey();
            }
            return;
        }

        // Leaps need a living target, an expired cooldown and the werewolf standing on the ground.
        if (!target.m_6084_() || this.leapCooldown > 0 || !this.m_20096_()) return;

        double distanceSqr = this.m_20280_(target);
        // Squared distance between 16 and 256 means 4 to 16 blocks; closer targets are left to
        // melee and farther ones to pathing.
        if (distanceSqr > 16.0D && distanceSqr < 256.0D && this.m_142582_(target) && !this.hasWolfsbaneBetween(this.m_20182_(), target.m_20182_())) {
            leapAt(target);
        }
    }

    /**
     * Forces the lazy defaults to be written each step, so the wild flag and sight range exist in
     * persistent data before any save or conversion reads them.
     */
    private void ensureWerewolfIdentityDefaults() {
        if (!this.getPersistentData().m_128441_(WILD_WEREWOLF_TAG)) {
            this.getPersistentData().m_128379_(WILD_WEREWOLF_TAG, true);
        }
        this.getSightRangeBlocks();
    }

    /**
     * Runs only on the server at night. It finds the nearest living player or villager not
     * excluded by the player-flag or repellent checks. A sight range of 20 gives a smell radius of
     * 38 blocks horizontally and 12 vertically.
     */
    private void sniffForHiddenPrey() {
        if (!(this.m_9236_() instanceof ServerLevel level) || this.m_9236_().m_46461_()) return;

        double smellRadius = Math.max(28.0D, (double) this.getSightRangeBlocks() + 18.0D);
        AABB scan = this.m_20191_().m_82377_(smellRadius, 12.0D, smellRadius);
        List<LivingEntity> candidates = level.m_6443_(LivingEntity.class, scan,
                target -> target.m_6084_() && (target instanceof Player || target instanceof Villager)
                        && !isUntargetablePlayer(target) && !isProtectedByBeastRepellent(target));
        LivingEntity prey = candidates.stream()
                .min(Comparator.comparingDouble(this::m_20280_))
                .orElse(null);

        // With nobody in smell range, the werewolf heads for the last seen position when its path
        // is done, or by a 1-in-40 chance to replan mid-path.
        if (prey == null) {
            if (this.lastSeenPreyPos != null && (this.m_21573_().m_26571_() || this.f_19796_.m_188503_(40) == 0)) {
                this.m_21573_().m_26519_(this.lastSeenPreyPos.f_82479_, this.lastSeenPreyPos.f_82480_, this.lastSeenPreyPos.f_82481_, 0.85D);
            }
            return;
        }

        // Prey that passes the full hunt check becomes the target at once; the target checks run
        // again on the next step.
        if (this.canWerewolfHardTarget(prey)) {
            this.m_6710_(prey);
            this.lastSeenPreyPos = prey.m_20182_();
            return;
        }

        // Otherwise the werewolf circles the scent, choosing with a coin flip between the prey's
        // actual position and the remembered one, so it does not home in exactly.
        Vec3 smellPos = prey.m_20182_();
        if (this.lastSeenPreyPos != null && this.f_19796_.m_188499_()) {
            smellPos = this.lastSeenPreyPos;
        }
        this.m_21563_().m_24960_(prey, 25.0F, 25.0F);
        if (this.sniffCooldown <= 0) {
            this.m_5496_(ModSounds.WEREWOLF_SNIFF.get(), 0.9F, 0.96F + this.f_19796_.m_188501_() * 0.08F);
            // Sniff sounds are spaced 60 to 104 steps apart.
            this.sniffCooldown = 60 + this.f_19796_.m_188503_(45);
        }

        if (this.m_21573_().m_26571_() || this.f_19796_.m_188503_(35) == 0) {
            Vec3 around = this.orbitPointAround(smellPos, 4.5D + this.f_19796_.m_188500_() * 5.0D);
            this.m_21573_().m_26519_(around.f_82479_, smellPos.f_82480_, around.f_82481_, 0.82D);
        }
    }

    /**
     * Takes the werewolf's current bearing from the center, turns it by 0.65 to 1.5 radians in a
     * random direction, and returns the point at the given radius on that bearing. Repeated calls
     * therefore move it around the center rather than toward it.
     */
    private Vec3 orbitPointAround(Vec3 center, double radius) {
        double angle = Math.atan2(this.m_20189_() - center.f_82481_, this.m_20185_() - center.f_82479_);
        if (Double.isNaN(angle)) angle = this.f_19796_.m_188500_() * Math.PI * 2.0D;
        angle += (this.f_19796_.m_188499_() ? 1.0D : -1.0D) * (0.65D + this.f_19796_.m_188500_() * 0.85D);
        return new Vec3(center.f_82479_ + Math.cos(angle) * radius, center.f_82480_, center.f_82481_ + Math.sin(angle) * radius);
    }

    /**
     * Circles the nearest living repellent-protected server player within 18 blocks horizontally
     * and 6 vertically. The werewolf keeps its gaze on the player but never targets them.
     */
    private void stalkRepelledPlayers() {
        if (!(this.m_9236_() instanceof ServerLevel level)) return;
        // This cooldown counts down only here, so it pauses while the werewolf has a target.
        if (this.repellentStalkCooldown > 0) this.repellentStalkCooldown--;

        AABB scan = this.m_20191_().m_82377_(18.0D, 6.0D, 18.0D);
        ServerPlayer protectedPlayer = level.m_6443_(ServerPlayer.class, scan,
                player -> player.m_6084_() && PotionEffectEvents.hasWolfsbaneRepellent(player)).stream()
                .min(Comparator.comparingDouble(this::m_20280_))
                .orElse(null);
        if (protectedPlayer == null) return;

        this.m_21563_().m_24960_(protectedPlayer, 30.0F, 30.0F);
        double distanceSqr = this.m_20280_(protectedPlayer);

        if (this.repellentStalkCooldown <= 0 || this.m_21573_().m_26571_()) {
            double baseAngle = Math.atan2(this.m_20189_() - protectedPlayer.m_20189_(), this.m_20185_() - protectedPlayer.m_20185_());
            if (Double.isNaN(baseAngle)) baseAngle = this.f_19796_.m_188500_() * Math.PI * 2.0D;
            double orbitOffset = (this.f_19796_.m_188499_() ? 1.0D : -1.0D) * (0.7D + this.f_19796_.m_188500_() * 0.65D);

            // Squared distance under 18, about 4.2 blocks, pushes the orbit out to 7.5 to 10.5
            // blocks; otherwise it tightens to 5.5 to 8.5, so the werewolf hovers at mid range
            // either way.
            double radius = distanceSqr < 18.0D
                    ? 7.5D + this.f_19796_.m_188500_() * 3.0D
                    : 5.5D + this.f_19796_.m_188500_() * 3.0D;
            double angle = baseAngle + orbitOffset;
            double x = protectedPlayer.m_20185_() + Math.cos(angle) * radius;
            double z = protectedPlayer.m_20189_() + Math.sin(angle) * radius;
            this.m_21573_().m_26519_(x, protectedPlayer.m_20186_(), z, 0.92D);
            // A new orbit point is chosen after 30 to 64 steps, or sooner when the current path
            // finishes.
            this.repellentStalkCooldown = 30 + this.f_19796_.m_188503_(35);
        }
    }

    /**
     * Converts only on the server, in one specific dimension, during the day, while alive, and
     * after at least 20 ticks of life. Wild werewolves become wolves and the rest become
     * villagers. Returning true tells the caller to stop processing this entity.
     */
    private boolean tryDaytimeShift() {
        if (!(this.m_9236_() instanceof ServerLevel serverLevel)) return false;
        if (this.m_9236_().m_46472_() != Level.f_46428_) return false;
        if (!serverLevel.m_46461_() || this.m_21224_() || this.f_19797_ < 20) return false;
        if (this.isWildWerewolf()) {
            WerewolfVillageEvents.transformWildWerewolfToWolf(serverLevel, this);
        } else {
            WerewolfVillageEvents.transformWerewolfToVillager(serverLevel, this);
        }
        return true;
    }

    private void updateFullMoonBuff() {
        if (!(this.m_9236_() instanceof ServerLevel level)) return;
        // Moon phase 0 at night enables the buff; otherwise the amounts are zero, which only
        // removes the modifiers.
        boolean fullMoonNight = !level.m_46461_() && level.m_46941_() == 0;
        setFullMoonModifier(Attributes.f_22281_, FULL_MOON_DAMAGE_UUID, "Full moon werewolf damage", fullMoonNight ? 0.30D : 0.0D);
        setFullMoonModifier(Attributes.f_22279_, FULL_MOON_SPEED_UUID, "Full moon werewolf speed", fullMoonNight ? 0.18D : 0.0D);
    }

    /**
     * Removes by UUID first so the modifier never stacks, then re-adds it when the amount is
     * positive. With MULTIPLY_TOTAL, 0.30 turns 13 base damage into 16.9, and 0.18 turns 0.28
     * speed into 0.3304.
     */
    private void setFullMoonModifier(Attribute attribute, UUID uuid, String name, double amount) {
        AttributeInstance instance = this.m_21051_(attribute);
        if (instance == null) return;
        instance.m_22120_(uuid);
        if (amount > 0.0D) {
            instance.m_22118_(new AttributeModifier(uuid, name, amount, AttributeModifier.Operation.MULTIPLY_TOTAL));
        }
    }

    /**
     * Adds to the current velocity a flat push of 0.9 toward the target plus 0.48 upward. Targets
     * almost directly above or below, with horizontal squared length under 0.01, are skipped. A
     * successful leap sets a 140-step cooldown.
     */
    private void leapAt(LivingEntity target) {
        Vec3 delta = target.m_20182_().m_82546_(this.m_20182_());
        Vec3 horizontal = new Vec3(delta.f_82479_, 0.0D, delta.f_82481_);
        if (horizontal.m_82556_() < 0.01D) return;
        Vec3 impulse = horizontal.m_82541_().m_82490_(0.90D).m_82520_(0.0D, 0.48D, 0.0D);
        this.m_20256_(this.m_20184_().m_82549_(impulse));
        this.f_19812_ = true;
        this.leapCooldown = 140;
        if (this.m_9236_() instanceof ServerLevel server) {
            server.m_8767_(ParticleTypes.f_123762_, this.m_20185_(), this.m_20186_() + 0.35D, this.m_20189_(), 14, 0.35D, 0.12D, 0.35D, 0.04D);
        }
    }

    @Override
    public boolean m_7327_(Entity target) {
        // Villagers take a fixed 6.75 from a mob-attack source instead of the normal attack path;
        // after a landed hit there is a 25 percent chance to turn them into werewolves.
        if (target instanceof Villager villager) {
            boolean hit = villager.m_6469_(this.m_9236_().m_269111_().m_269333_(this), 6.75F);
            if (hit && !this.m_9236_().m_5776_()) {
                this.triggerAnim("main", "attack");
                this.playWerewolfAttackSound();
                if (this.f_19796_.m_188501_() < 0.25F && this.m_9236_() instanceof ServerLevel serverLevel) {
                    WerewolfVillageEvents.transformVillagerToWerewolf(serverLevel, villager, true);
                }
            }
            return hit;
        }

        boolean hit = super.m_7327_(target);
        if (hit && !this.m_9236_().m_5776_()) {
            this.triggerAnim("main", "attack");
            this.playWerewolfAttackSound();
            if (target instanceof LivingEntity living) {
                // A landed hit has a 28 percent chance to apply a 60-tick effect at level 0.
                if (this.f_19796_.m_188501_() < 0.28F) {
                    living.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 60, 0));
                }
                // Golems and animals get f_19802_ reset to zero and then a second hit of 7, so the
                // extra damage is not absorbed by the first hit.
                if (living instanceof AbstractGolem || living instanceof Animal) {
                    living.f_19802_ = 0;
                    living.m_6469_(this.m_9236_().m_269111_().m_269333_(this), 7.0F);
                }
                if (living instanceof BarbarianEntity barbarian && this.f_19796_.m_188501_() < 0.25F && this.m_9236_() instanceof ServerLevel serverLevel) {
                    WerewolfVillageEvents.transformBarbarianToWerewolf(serverLevel, barbarian);
                }
            }
        }
        return hit;
    }

    @Override
    public boolean m_6469_(net.minecraft.world.damagesource.DamageSource source, float amount) {
        boolean hurt = super.m_6469_(source, amount);
        if (hurt && !this.m_9236_().m_5776_() && !this.m_21224_()) {
            this.triggerAnim("main", "hit");
            callPackRetaliation(source.m_7639_());
        }
        return hurt;
    }

    /**
     * Werewolves within 25 blocks that have no living target take on the attacker and remember its
     * position. Packmates already fighting keep their target, and each packmate runs its own
     * retaliation check.
     */
    private void callPackRetaliation(Entity attacker) {
        if (NecromancyServantData.isServantCombatant(this)) return;
        if (!(attacker instanceof LivingEntity livingAttacker) || !canPackRetaliateAgainst(livingAttacker)) return;

        AABB packArea = this.m_20191_().m_82400_(25.0D);
        for (WerewolfEntity packmate : this.m_9236_().m_6443_(WerewolfEntity.class, packArea, wolf -> wolf != this && wolf.m_6084_())) {
            LivingEntity currentTarget = packmate.m_5448_();
            if (currentTarget != null && currentTarget.m_6084_()) continue;
            if (!packmate.canPackRetaliateAgainst(livingAttacker)) continue;
            packmate.m_6710_(livingAttacker);
            packmate.lastSeenPreyPos = livingAttacker.m_20182_();
        }
    }

    /**
     * Pack members never turn on allies as judged by the alliance check, nor on targets the
     * werewolf ignores or cannot hunt.
     */
    private boolean canPackRetaliateAgainst(LivingEntity attacker) {
        return attacker != this
                && attacker.m_6084_()
                && !this.m_7307_(attacker)
                && !isIgnoredWerewolfPrey(attacker)
                && !isUntargetablePlayer(attacker)
                && !isProtectedByBeastRepellent(attacker)
                && MobAlignment.canTarget(this, attacker, true);
    }

    @Override
    public void m_6667_(net.minecraft.world.damagesource.DamageSource source) {
        if (!this.m_9236_().m_5776_()) this.triggerAnim("main", "death");
        super.m_6667_(source);
    }

    @Override
    public boolean m_6779_(LivingEntity target) {
        return canWerewolfTarget(target) && super.m_6779_(target);
    }

    @Override
    protected void m_7472_(DamageSource source, int looting, boolean recentlyHit) {
        super.m_7472_(source, looting, recentlyHit);
        // Needs a recent player hit; the chance is 0.38 plus 0.08 per looting level, so looting 3
        // gives 0.62. The blood item is bound to this werewolf's identity.
        if (recentlyHit && this.f_19796_.m_188501_() < 0.38F + looting * 0.08F) {
            ItemStack blood = new ItemStack(ModItems.CURSED_BLOOD.get(), 1);
            BloodIdentityData.bindToEntity(blood, this);
            this.m_19983_(blood);
        }
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128379_(WILD_WEREWOLF_TAG, this.isWildWerewolf());
        tag.m_128405_(SIGHT_RANGE_TAG, this.getSightRangeBlocks());
        tag.m_128379_(MODEL_VARIANT_TAG, this.usesAlternateModel());
        tag.m_128379_(SPAWN_SOUND_PLAYED_TAG, this.spawnSoundPlayed);
        tag.m_128405_(SPAWN_HOWL_TICKS_TAG, this.spawnHowlTicks);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        // Entities saved before the spawn sound flag existed count as having already howled
        boolean legacySavedEntity = !tag.m_128441_(SPAWN_SOUND_PLAYED_TAG) && tag.m_128403_("UUID");
        // The legacy test runs on the incoming tag before the parent load.
        super.m_7378_(tag);
        if (tag.m_128441_(WILD_WEREWOLF_TAG)) {
            this.getPersistentData().m_128379_(WILD_WEREWOLF_TAG, tag.m_128471_(WILD_WEREWOLF_TAG));
        }
        if (tag.m_128441_(SIGHT_RANGE_TAG)) {
            // Stored ranges are clamped to 15 to 40 and copied back into persistent data, keeping
            // the cache and the lazy getter in agreement.
            this.sightRangeBlocks = Math.max(15, Math.min(40, tag.m_128451_(SIGHT_RANGE_TAG)));
            this.getPersistentData().m_128405_(SIGHT_RANGE_TAG, this.sightRangeBlocks);
        }
        this.f_19804_.m_135381_(MODEL_VARIANT, tag.m_128441_(MODEL_VARIANT_TAG) && tag.m_128471_(MODEL_VARIANT_TAG));
        this.spawnSoundPlayed = tag.m_128441_(SPAWN_SOUND_PLAYED_TAG) ? tag.m_128471_(SPAWN_SOUND_PLAYED_TAG) : legacySavedEntity;
        // A save taken mid-howl resumes with the remaining steps, limited to 0 to 60.
        this.spawnHowlTicks = tag.m_128441_(SPAWN_HOWL_TICKS_TAG)
                ? Math.max(0, Math.min(SPAWN_HOWL_TICKS, tag.m_128451_(SPAWN_HOWL_TICKS_TAG)))
                : 0;
        // Re-applies the 2.0 value set in the constructor after the parent load.
        this.m_274367_(2.0F);
    }

    /**
     * Plays at most once per entity, since the flag is saved. It also arms the freeze counter,
     * which is why loading an older werewolf as already played also prevents a fresh freeze.
     */
    private void playSpawnHowlOnce() {
        if (this.spawnSoundPlayed || !(this.m_9236_() instanceof ServerLevel serverLevel)) return;
        this.spawnSoundPlayed = true;
        this.spawnHowlTicks = SPAWN_HOWL_TICKS;
        serverLevel.m_5594_(null, this.m_20183_(), ModSounds.WEREWOLF_SPAWN_HOWL.get(), this.m_5720_(), 1.18F, 0.97F + this.f_19796_.m_188501_() * 0.05F);
    }

    private void playWerewolfAttackSound() {
        this.m_5496_(ModSounds.WEREWOLF_ATTACK.get(), 1.02F, 0.94F + this.f_19796_.m_188501_() * 0.10F);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new AnimationController<>(this, "main", 3, this::mainAnimation)
                .triggerableAnim("attack", ATTACK)
                .triggerableAnim("hit", HIT)
                .triggerableAnim("death", DEATH));
    }

    private PlayState mainAnimation(AnimationState<WerewolfEntity> state) {
        // Idle only when the werewolf is standing still and has no active path; otherwise it runs
        // while it has a target and walks when it does not.
        if (!state.isMoving() && this.m_21573_().m_26571_()) {
            return state.setAndContinue(IDLE);
        }

        return state.setAndContinue(this.m_5448_() != null ? RUN : WALK);
    }

    private static final class WerewolfMeleeAttackGoal extends MeleeAttackGoal {
        private WerewolfMeleeAttackGoal(WerewolfEntity werewolf, double speedModifier, boolean followingTargetEvenIfNotSeen) {
            super(werewolf, speedModifier, followingTargetEvenIfNotSeen);
        }

        @Override
        protected double m_6639_(LivingEntity target) {
            double reach = 4.2D + target.m_20205_();
            return reach * reach;
        }
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.animationCache;
    }

    @Override
    public String getGeoAssetName() {
        return this.usesAlternateModel() ? "werewolf_variant" : "werewolf";
    }

    @Override
    public float getModelYawOffset() {
        return 0.0F;
    }

    @Override
    public float getModelScale() {
        return 0.78F;
    }

    @Override
    protected void m_7355_(BlockPos pos, BlockState state) {
        if (this.m_5448_() != null && this.m_20184_().m_165925_() > 0.01D) {
            this.m_5496_(ModSounds.WEREWOLF_RUN.get(), 0.5F, 0.95F + this.f_19796_.m_188501_() * 0.1F);
        }
    }

    @Override
    protected SoundEvent m_7515_() {
        return null;
    }

    @Override
    protected SoundEvent m_7975_(net.minecraft.world.damagesource.DamageSource source) {
        return ModSounds.WEREWOLF_HURT.get();
    }

    @Override
    protected SoundEvent m_5592_() {
        return null;
    }
}
