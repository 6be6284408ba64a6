/*
 * A boss monster that picks from a set of timed sword specials, resolves their hits on the server
 * and drives GeckoLib animations. Each m_8024_ call first counts down every cooldown and advances
 * any multi-tick special that is running. It then lets a priority chain of distance, cooldown and
 * random checks start at most one new special against the current target. A running special keeps
 * its state in fields: a tick counter, a hit index or pulse counter, a target UUID and precomputed
 * geometry. Its tick method reads that state and a clear step resets it. Nearly every hit queries
 * living entities in a box, filters them with isValidTarget, and then applies a horizontal radius
 * test, sometimes with a facing cone; start methods also send a packet to nearby players for the
 * visuals.
 */
package com.nortevia.entity;

import com.nortevia.necromancy.NecromancyRitualManager;
import com.nortevia.necromancy.NecromancyServantData;
import com.nortevia.network.IModeNetworking;
import com.nortevia.network.packet.SamuraiComboS2CPacket;
import com.nortevia.network.packet.SamuraiDragonS2CPacket;
import com.nortevia.network.packet.SamuraiFlashS2CPacket;
import com.nortevia.network.packet.SamuraiIaiS2CPacket;
import com.nortevia.network.packet.SamuraiLotusS2CPacket;
import com.nortevia.network.packet.SamuraiRisingS2CPacket;
import com.nortevia.network.packet.SamuraiTeleportS2CPacket;
import com.nortevia.network.packet.SamuraiWaveS2CPacket;
import com.nortevia.registry.ModSounds;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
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

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Combines the Monster AI with GeoEntity animation through a single controller named "main". All
 * special attacks are started by triggerAnim keys that registerControllers declares. A shared
 * specialCooldown spaces the specials apart, and each special also has its own longer cooldown.
 */
public class SamuraiEntity extends Monster implements GeoEntity, IModeGeoEntity {
    private static final String SPAWN_SOUND_PLAYED_TAG = "iModeSamuraiSpawnSoundPlayed";

    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.samurai.idle");
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("animation.samurai.walk");
    private static final RawAnimation RUN = RawAnimation.begin().thenLoop("animation.samurai.run");
    private static final RawAnimation HORIZONTAL_SLASH = RawAnimation.begin().thenPlay("animation.samurai.attack_horizontal_slash");
    private static final RawAnimation OVERHEAD_CUT = RawAnimation.begin().thenPlay("animation.samurai.attack_overhead_cut");
    private static final RawAnimation THRUST = RawAnimation.begin().thenPlay("animation.samurai.attack_thrust");
    private static final RawAnimation BLOCK = RawAnimation.begin().thenPlay("animation.samurai.block");
    private static final RawAnimation DASH_LUNGE = RawAnimation.begin().thenPlay("animation.samurai.dash_lunge");
    private static final RawAnimation DEATH = RawAnimation.begin().thenPlay("animation.samurai.death");
    private static final RawAnimation COMBO_SLASH_1 = RawAnimation.begin().thenPlay("animation.samurai.attack_combo_slash_1");
    private static final RawAnimation COMBO_SLASH_2 = RawAnimation.begin().thenPlay("animation.samurai.attack_combo_slash_2");
    private static final RawAnimation COMBO_RISING_SLASH = RawAnimation.begin().thenPlay("animation.samurai.attack_combo_rising_slash");
    private static final RawAnimation COMBO_FINISHER_OVERHEAD = RawAnimation.begin().thenPlay("animation.samurai.attack_combo_finisher_overhead");
    private static final RawAnimation COMBO_FINISHER_THRUST = RawAnimation.begin().thenPlay("animation.samurai.attack_combo_finisher_thrust");
    private static final RawAnimation SPINNING_SLASH = RawAnimation.begin().thenPlay("animation.samurai.attack_spinning_slash");
    private static final RawAnimation COMBO_THREE_HIT = RawAnimation.begin().thenPlay("animation.samurai.combo_three_hit");
    private static final RawAnimation DRAW_CUT = RawAnimation.begin().thenPlay("animation.samurai.attack_draw_cut");
    private static final RawAnimation COMBO_FIVE_HIT = RawAnimation.begin().thenPlay("animation.samurai.combo_five_hit");

    /**
     * The Iai combo deals its three hits once comboTicks reaches 6, 16 and 30. The state resets
     * once the counter passes 44. The three radii belong to the opening arc, the sever hit and the
     * sheath burst, in that order.
     */
    private static final int[] IAI_HIT_TIMINGS = {6, 16, 30};
    private static final int IAI_TOTAL_TICKS = 44;
    private static final double IAI_SLASH_RADIUS = 4.1D;
    private static final double IAI_SEVER_RADIUS = 4.75D;
    private static final double IAI_SHEATH_RADIUS = 6.0D;

    /**
     * The Rising Slash lands its four hits at ticks 15, 25, 35 and 48 and ends after tick 72. The
     * ground sweep uses the first radius, the two rising arcs use the second and the apex burst
     * uses the third.
     */
    private static final int[] RISING_SLASH_HIT_TIMINGS = {15, 25, 35, 48};
    private static final int RISING_SLASH_TOTAL_TICKS = 72;
    private static final double RISING_SLASH_GROUND_RADIUS = 3.2D;
    private static final double RISING_SLASH_RISE_RADIUS = 4.35D;
    private static final double RISING_SLASH_APEX_RADIUS = 5.6D;

    /**
     * The Hellfire Lotus counts down 30 ticks, detonates, and then burns the same circle for 90
     * more ticks. The pulse counter restarts at LOTUS_DAMAGE_INTERVAL after each burn, which
     * places burns 11 ticks apart.
     */
    private static final int LOTUS_WINDUP_TICKS = 30;
    private static final int LOTUS_LINGER_TICKS = 90;
    private static final int LOTUS_DAMAGE_INTERVAL = 10;
    private static final double LOTUS_RADIUS = 5.0D;

    /**
     * The Falling Petals dance fires its four hits at ticks 8, 16, 25 and 38 and ends after tick
     * 62. Only the last hit, the finisher, uses the larger final radius.
     */
    private static final int[] PETAL_DANCE_HIT_TIMINGS = {8, 16, 25, 38};
    private static final int PETAL_DANCE_TOTAL_TICKS = 62;
    private static final double PETAL_DANCE_FINAL_RADIUS = 4.75D;

    /**
     * Dragon Breath runs a 15-tick travelling wave and then a 15-tick pause. Pillars then pulse
     * until tick 60, spaced 9 ticks apart because the pulse counter restarts at 8 after each
     * pulse.
     */
    private static final int DRAGON_BREATH_TOTAL_TICKS = 60;
    private static final int DRAGON_BREATH_WAVE_TICKS = 15;
    private static final int DRAGON_BREATH_RUNE_TICKS = 15;
    private static final int DRAGON_BREATH_PILLAR_INTERVAL = 8;
    private static final double DRAGON_BREATH_MAX_DISTANCE = 22.0D;
    private static final double DRAGON_BREATH_MIN_DISTANCE = 3.5D;
    private static final double DRAGON_BREATH_WAVE_RADIUS = 2.6D;
    private static final double DRAGON_BREATH_PILLAR_RADIUS = 1.85D;

    /**
     * Phantom Step can start only when the target is more than 9 and less than 38 blocks away. It
     * hits everything within 3.4 blocks horizontally of the landing spot.
     */
    private static final double PHANTOM_STEP_MIN_DISTANCE = 9.0D;
    private static final double PHANTOM_STEP_MAX_DISTANCE = 38.0D;
    private static final double PHANTOM_STEP_RADIUS = 3.4D;

    /**
     * The Crimson Dragon Roar has a 20-tick windup, a 60-tick flight and a 20-tick tail, so the
     * total is 100 ticks. Body hits in flight are spaced 6 ticks apart, because the pulse counter
     * restarts at 5 after each hit.
     */
    private static final int CRIMSON_DRAGON_WINDUP_TICKS = 20;
    private static final int CRIMSON_DRAGON_FLIGHT_TICKS = 60;
    private static final int CRIMSON_DRAGON_DETONATION_TICKS = 20;
    private static final int CRIMSON_DRAGON_TOTAL_TICKS = CRIMSON_DRAGON_WINDUP_TICKS + CRIMSON_DRAGON_FLIGHT_TICKS + CRIMSON_DRAGON_DETONATION_TICKS;
    private static final int CRIMSON_DRAGON_BODY_INTERVAL = 5;
    private static final double CRIMSON_DRAGON_MAX_DISTANCE = 30.0D;
    private static final double CRIMSON_DRAGON_MIN_DISTANCE = 10.0D;
    private static final double CRIMSON_DRAGON_BODY_RADIUS = 5.25D;
    private static final double CRIMSON_DRAGON_DETONATION_RADIUS = 8.5D;

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Progress is recomputed on every m_8024_ call as m_21223_() divided by m_21233_(). Players
     * are added and removed through m_6457_ and m_6452_ at the end of the class.
     */
    private final ServerBossEvent bossEvent = new ServerBossEvent(this.m_5446_(), BossEvent.BossBarColor.RED, BossEvent.BossBarOverlay.NOTCHED_10);

    /**
     * Every special branch in m_8024_ requires this counter to be at zero and then sets it again.
     * This keeps any two specials apart by at least 35 ticks, even when their own cooldowns are
     * ready.
     */
    private int specialCooldown;
    private int comboCooldown;
    private int risingSlashCooldown;
    private int flashCooldown;
    private int lotusCooldown;
    private int petalDanceCooldown;
    private int dragonBreathCooldown;
    private int phantomStepCooldown;
    private int crimsonDragonCooldown;
    /**
     * State of one Roar: a tick counter where 0 means inactive, the flight pulse, a once-only
     * detonation flag, and the geometry captured at the start. The field named crimsonDragonTarget
     * holds the end point of the flight path, not the target's position.
     */
    private int crimsonDragonTicks;
    private int crimsonDragonBodyPulse;
    private boolean crimsonDragonDetonated;
    private Vec3 crimsonDragonStart;
    private Vec3 crimsonDragonTarget;
    private Vec3 crimsonDragonDirection;
    private double crimsonDragonDistance;
    /**
     * State of one Dragon Breath. An empty dragonBreathRunes list is treated the same as no active
     * breath, so clearing the list ends the attack.
     */
    private int dragonBreathTicks;
    private int dragonBreathPillarPulse;
    private Vec3 dragonBreathStart;
    private Vec3 dragonBreathDirection;
    private double dragonBreathDistance;
    private final List<Vec3> dragonBreathRunes = new ArrayList<>();
    /**
     * A lotus is winding up while lotusWindupTicks is above zero and lingering while
     * lotusHazardTicks is above zero. lotusCenter stays fixed from the start until the linger runs
     * out.
     */
    private int lotusWindupTicks;
    private int lotusHazardTicks;
    private int lotusHazardPulse;
    private Vec3 lotusCenter;
    /**
     * Each of the three combos keeps a tick counter, the index of its next hit and the target's
     * UUID. The UUID lets the hits keep tracking the same entity even if the AI target changes
     * mid-combo.
     */
    private int petalDanceTicks;
    private int petalDanceHitIndex;
    private UUID petalDanceTargetId;
    private int comboTicks;
    private int comboHitIndex;
    private UUID comboTargetId;
    private int risingSlashTicks;
    private int risingSlashHitIndex;
    private UUID risingSlashTargetId;
    /**
     * Saved in NBT, so a reloaded samurai does not replay its spawn sound.
     */
    private boolean spawnSoundPlayed;

    public SamuraiEntity(EntityType<? extends SamuraiEntity> type, Level level) {
        super(type, level);
        this.f_21364_ = 90;
        this.m_274367_(1.10F);
        this.m_21530_();
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 340.0D)
                .m_22268_(Attributes.f_22279_, 0.32D)
                .m_22268_(Attributes.f_22281_, 14.0D)
                .m_22268_(Attributes.f_22284_, 10.0D)
                .m_22268_(Attributes.f_22285_, 4.0D)
                .m_22268_(Attributes.f_22278_, 0.55D)
                .m_22268_(Attributes.f_22277_, 48.0D);
    }

    @Override
    protected void m_8099_() {
        // On each selector, lower numbers are higher priority. Melee at 2 chases the target, while
        // strolling and looking only run when nothing higher is active. The second selector picks
        // targets, first whoever hurt the samurai and then the nearest player.
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        this.f_21345_.m_25352_(2, new MeleeAttackGoal(this, 1.28D, true));
        this.f_21345_.m_25352_(5, new WaterAvoidingRandomStrollGoal(this, 0.92D));
        this.f_21345_.m_25352_(6, new LookAtPlayerGoal(this, Player.class, 20.0F));
        this.f_21345_.m_25352_(7, new RandomLookAroundGoal(this));
        this.f_21346_.m_25352_(1, new HurtByTargetGoal(this));
        this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    @Override
    protected void m_8024_() {
        // The order within this method is deliberate: tick the running specials before choosing a
        // new one. A special started on this call therefore takes its first timed step on the next
        // call, with its counter at 1.
        super.m_8024_();
        this.playSpawnSoundOnce();
        this.bossEvent.m_142711_(this.m_21223_() / this.m_21233_());

        // Cooldowns never go below zero. Zero means ready, and every branch below compares with <=
        // 0.
        if (this.specialCooldown > 0) this.specialCooldown--;
        if (this.comboCooldown > 0) this.comboCooldown--;
        if (this.risingSlashCooldown > 0) this.risingSlashCooldown--;
        if (this.flashCooldown > 0) this.flashCooldown--;
        if (this.lotusCooldown > 0) this.lotusCooldown--;
        if (this.petalDanceCooldown > 0) this.petalDanceCooldown--;
        if (this.dragonBreathCooldown > 0) this.dragonBreathCooldown--;
        if (this.phantomStepCooldown > 0) this.phantomStepCooldown--;
        if (this.crimsonDragonCooldown > 0) this.crimsonDragonCooldown--;
        // These four specials do not block the chooser below. A lingering lotus, for example, can
        // still be burning when another special starts, once specialCooldown allows it.
        if (this.lotusWindupTicks > 0 || this.lotusHazardTicks > 0) this.tickHellfireLotus();
        if (this.petalDanceTicks > 0) this.tickFallingPetalsDance();
        if (this.dragonBreathTicks > 0) this.tickDragonBreath();
        if (this.crimsonDragonTicks > 0) this.tickCrimsonDragonRoar();
        if (this.comboTicks > 0) this.tickIaiCombo();
        if (this.risingSlashTicks > 0) this.tickRisingSlash();

        LivingEntity target = this.m_5448_();
        // While an Iai, Petal or Rising combo runs, the chooser is skipped entirely, so no second
        // combo can start mid-swing. The same counters also stop m_7327_ from overriding the combo
        // animation.
        if (target != null && target.m_6084_() && this.comboTicks <= 0 && this.petalDanceTicks <= 0 && this.risingSlashTicks <= 0) {
            double distanceSqr = this.m_20280_(target);
            this.m_21563_().m_24960_(target, 40.0F, 40.0F);

            // The branches form a priority chain on squared distance, and only the first branch
            // whose checks pass fires. Here 25 means 5 blocks and the limit means 30 blocks. The
            // 3.5% roll on each eligible call keeps the Roar rare even when its 520-tick cooldown
            // is ready.
            if (distanceSqr > 25.0D
                    && distanceSqr < CRIMSON_DRAGON_MAX_DISTANCE * CRIMSON_DRAGON_MAX_DISTANCE
                    && this.crimsonDragonCooldown <= 0
                    && this.specialCooldown <= 0
                    && this.f_19796_.m_188501_() < 0.035F) {
                this.startCrimsonDragonRoar(target);
                this.crimsonDragonCooldown = 520;
                this.specialCooldown = 130;
            } else if (distanceSqr > PHANTOM_STEP_MIN_DISTANCE * PHANTOM_STEP_MIN_DISTANCE
                    && distanceSqr < PHANTOM_STEP_MAX_DISTANCE * PHANTOM_STEP_MAX_DISTANCE
                    && this.phantomStepCooldown <= 0
                    && this.specialCooldown <= 0) {
                this.phantomStep(target);
                this.phantomStepCooldown = 260;
                this.specialCooldown = 65;
            } else if (distanceSqr > 16.0D
                    && distanceSqr < 576.0D
                    && this.dragonBreathCooldown <= 0
                    && this.specialCooldown <= 0
                    && this.f_19796_.m_188501_() < 0.09F) {
                this.startDragonBreath(target);
                this.dragonBreathCooldown = 190;
                this.specialCooldown = 65;
            } else if (distanceSqr > 9.0D && distanceSqr < 484.0D && this.flashCooldown <= 0 && this.specialCooldown <= 0) {
                this.flashCut(target);
                this.flashCooldown = 150;
                this.specialCooldown = 35;
            } else if (distanceSqr <= 28.09D && this.lotusCooldown <= 0 && this.specialCooldown <= 0 && this.f_19796_.m_188501_() < 0.045F) {
                this.startHellfireLotus(target);
                this.lotusCooldown = 220;
                this.specialCooldown = 80;
            } else if (distanceSqr <= 6.4D * 6.4D && this.petalDanceCooldown <= 0 && this.specialCooldown <= 0 && this.f_19796_.m_188501_() < 0.055F) {
                this.startFallingPetalsDance(target);
                this.petalDanceCooldown = 190;
                this.specialCooldown = 95;
            } else if (distanceSqr <= 6.1D * 6.1D && this.risingSlashCooldown <= 0 && this.specialCooldown <= 0 && this.f_19796_.m_188501_() < 0.052F) {
                this.startRisingSlash(target);
                this.risingSlashCooldown = 210;
                this.specialCooldown = 88;
            } else if (distanceSqr <= 5.2D * 5.2D && this.comboCooldown <= 0 && this.specialCooldown <= 0 && this.f_19796_.m_188501_() < 0.060F) {
                this.startIaiCombo(target);
                this.comboCooldown = 165;
                this.specialCooldown = 42;
            } else if (distanceSqr > 25.0D && distanceSqr < 324.0D && this.specialCooldown <= 0) {
                this.dashLunge(target);
                this.specialCooldown = 75;
            } else if (distanceSqr <= 25.0D && this.specialCooldown <= 0 && this.f_19796_.m_188501_() < 0.025F) {
                this.triggerAnim("main", this.f_19796_.m_188499_() ? "spinning_slash" : "draw_cut");
                this.performArcHit(14.0F, 3.7D, 0.25D, 0.9D, true);
                this.specialCooldown = 80;
            }
        }

        if (this.f_19862_ && this.m_20096_()) {
            this.m_21569_().m_24901_();
        }
    }

    /**
     * The flag is set before the sound plays and only on a ServerLevel, so each samurai plays the
     * sound once per lifetime, persisted through m_7380_ and m_7378_.
     */
    private void playSpawnSoundOnce() {
        if (this.spawnSoundPlayed || !(this.m_9236_() instanceof ServerLevel server)) return;
        this.spawnSoundPlayed = true;
        server.m_5594_(null, this.m_20183_(), ModSounds.SAMURAI_SPAWN.get(), SoundSource.HOSTILE, 1.2F, 1.0F);
    }

    /**
     * Pitch varies between 0.94 and 1.06 so repeated swings do not sound identical.
     */
    private void playAttackSound(ServerLevel server, Vec3 position) {
        server.m_5594_(null, BlockPos.m_274446_(position), ModSounds.SAMURAI_ATTACK.get(), SoundSource.HOSTILE, 1.15F, 0.94F + this.f_19796_.m_188501_() * 0.12F);
    }

    /**
     * The path runs along the horizontal direction to the target, starting 0.15 above the feet.
     * Its length is the flat distance plus 6, clamped to the range 10 to 30. For example, a target
     * 12 blocks away gives 18, ending 6 blocks past it, and a target 2 blocks away gives 10.
     */
    private void startCrimsonDragonRoar(LivingEntity target) {
        if (!(this.m_9236_() instanceof ServerLevel server)) return;
        Vec3 start = this.m_20182_().m_82520_(0.0D, 0.15D, 0.0D);
        Vec3 flat = target.m_20182_().m_82546_(start).m_82542_(1.0D, 0.0D, 1.0D);
        // A target directly above or below has no horizontal direction, so the Roar is abandoned.
        // The cooldowns set by the caller still apply.
        if (flat.m_82556_() < 0.001D) return;
        Vec3 direction = flat.m_82541_();
        double distance = Math.min(CRIMSON_DRAGON_MAX_DISTANCE, Math.max(CRIMSON_DRAGON_MIN_DISTANCE, Math.sqrt(flat.m_82556_()) + 6.0D));
        Vec3 end = start.m_82549_(direction.m_82490_(distance));

        // Starting at 1 instead of 0 matters, because m_8024_ treats a counter of 0 as not
        // running.
        this.crimsonDragonTicks = 1;
        this.crimsonDragonBodyPulse = 0;
        this.crimsonDragonDetonated = false;
        this.crimsonDragonStart = start;
        this.crimsonDragonTarget = end;
        this.crimsonDragonDirection = direction;
        this.crimsonDragonDistance = distance;
        this.triggerAnim("main", "combo_finisher_overhead");
        // The samurai stops its path and zeroes its velocity, so it stays still through the windup
        // and flight.
        this.m_21573_().m_26573_();
        this.m_20256_(Vec3.f_82478_);
        this.f_19812_ = true;

        IModeNetworking.sendToAllNear(server, this.m_20183_(), 128.0D, new SamuraiDragonS2CPacket(start, end));
        this.m_9236_().m_5594_(null, this.m_20183_(), SoundEvents.f_11894_, SoundSource.HOSTILE, 1.80F, 0.72F);
        this.m_9236_().m_5594_(null, this.m_20183_(), SoundEvents.f_11705_, SoundSource.HOSTILE, 1.35F, 0.45F);
    }

    /**
     * Any missing geometry, or a level that is not a ServerLevel, resets the whole Roar instead of
     * leaving it half active.
     */
    private void tickCrimsonDragonRoar() {
        if (!(this.m_9236_() instanceof ServerLevel server) || this.crimsonDragonStart == null || this.crimsonDragonTarget == null || this.crimsonDragonDirection == null) {
            this.clearCrimsonDragonRoarState();
            return;
        }

        int flightEndTick = CRIMSON_DRAGON_WINDUP_TICKS + CRIMSON_DRAGON_FLIGHT_TICKS;
        // The pulse counter is only decremented during the flight window, because &&
        // short-circuits. The first body hit lands at tick 21, then at 27, 33 and so on up to 75,
        // giving ten hits. The head moves from 1/60 to 55/60 of the path length.
        if (this.crimsonDragonTicks > CRIMSON_DRAGON_WINDUP_TICKS
                && this.crimsonDragonTicks <= flightEndTick
                && this.crimsonDragonBodyPulse-- <= 0) {
            double progress = (double) (this.crimsonDragonTicks - CRIMSON_DRAGON_WINDUP_TICKS) / CRIMSON_DRAGON_FLIGHT_TICKS;
            Vec3 head = this.crimsonDragonStart.m_82549_(this.crimsonDragonDirection.m_82490_(this.crimsonDragonDistance * progress));
            this.dealCrimsonDragonBody(server, head);
            this.crimsonDragonBodyPulse = CRIMSON_DRAGON_BODY_INTERVAL;
        }
        // The flag makes the detonation happen once, at tick 81, even though this condition stays
        // true until the state clears after tick 100.
        if (!this.crimsonDragonDetonated && this.crimsonDragonTicks > flightEndTick) {
            this.detonateCrimsonDragonRoar(server);
            this.crimsonDragonDetonated = true;
        }

        this.crimsonDragonTicks++;
        if (this.crimsonDragonTicks > CRIMSON_DRAGON_TOTAL_TICKS) {
            this.clearCrimsonDragonRoarState();
        }
    }

    /**
     * The hit volume is a vertical cylinder: the box reaches 1 block below and 4.5 above the head
     * point, and the flat distance check trims its corners to a 5.25-block circle. Victims are
     * pushed along the flight direction, not away from the head.
     */
    private void dealCrimsonDragonBody(ServerLevel server, Vec3 center) {
        AABB area = new AABB(
                center.f_82479_ - CRIMSON_DRAGON_BODY_RADIUS,
                center.f_82480_ - 1.0D,
                center.f_82481_ - CRIMSON_DRAGON_BODY_RADIUS,
                center.f_82479_ + CRIMSON_DRAGON_BODY_RADIUS,
                center.f_82480_ + 4.5D,
                center.f_82481_ + CRIMSON_DRAGON_BODY_RADIUS
        );

        for (LivingEntity victim : server.m_6443_(LivingEntity.class, area, this::isValidTarget)) {
            Vec3 flat = victim.m_20182_().m_82546_(center).m_82542_(1.0D, 0.0D, 1.0D);
            if (flat.m_82556_() > CRIMSON_DRAGON_BODY_RADIUS * CRIMSON_DRAGON_BODY_RADIUS) continue;
            if (victim.m_6469_(server.m_269111_().m_269333_(this), 28.0F)) {
                victim.m_20254_(5);
                victim.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 70, 1, false, true, true));
                Vec3 push = this.crimsonDragonDirection.m_82490_(0.80D);
                victim.m_5997_(push.f_82479_, 0.22D, push.f_82481_);
                victim.f_19864_ = true;
            }
        }
    }

    /**
     * The blast is centred on the end of the path, not on wherever the target now stands. A victim
     * standing exactly on the centre has no outward direction, so it is pushed along the flight
     * direction instead.
     */
    private void detonateCrimsonDragonRoar(ServerLevel server) {
        Vec3 center = this.crimsonDragonTarget;
        AABB area = new AABB(
                center.f_82479_ - CRIMSON_DRAGON_DETONATION_RADIUS,
                center.f_82480_ - 1.0D,
                center.f_82481_ - CRIMSON_DRAGON_DETONATION_RADIUS,
                center.f_82479_ + CRIMSON_DRAGON_DETONATION_RADIUS,
                center.f_82480_ + 6.0D,
                center.f_82481_ + CRIMSON_DRAGON_DETONATION_RADIUS
        );

        for (LivingEntity victim : server.m_6443_(LivingEntity.class, area, this::isValidTarget)) {
            Vec3 flat = victim.m_20182_().m_82546_(center).m_82542_(1.0D, 0.0D, 1.0D);
            if (flat.m_82556_() > CRIMSON_DRAGON_DETONATION_RADIUS * CRIMSON_DRAGON_DETONATION_RADIUS) continue;
            if (victim.m_6469_(server.m_269111_().m_269333_(this), 86.0F)) {
                victim.m_20254_(9);
                victim.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 120, 2, false, true, true));
                victim.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 120, 1, false, true, true));
                Vec3 away = flat.m_82556_() > 0.001D ? flat.m_82541_() : this.crimsonDragonDirection;
                victim.m_5997_(away.f_82479_ * 1.8D, 0.55D, away.f_82481_ * 1.8D);
                victim.f_19864_ = true;
            }
        }

        server.m_5594_(null, BlockPos.m_274446_(center), SoundEvents.f_11913_, SoundSource.HOSTILE, 2.00F, 0.65F);
        server.m_5594_(null, BlockPos.m_274446_(center), SoundEvents.f_11896_, SoundSource.HOSTILE, 1.50F, 0.85F);
    }

    /**
     * Resetting the counter to 0 is what stops m_8024_ from calling tickCrimsonDragonRoar again.
     */
    private void clearCrimsonDragonRoarState() {
        this.crimsonDragonTicks = 0;
        this.crimsonDragonBodyPulse = 0;
        this.crimsonDragonDetonated = false;
        this.crimsonDragonStart = null;
        this.crimsonDragonTarget = null;
        this.crimsonDragonDirection = null;
        this.crimsonDragonDistance = 0.0D;
    }

    /**
     * The strike spot is 1.75 blocks behind the target, opposite its horizontal look. If the
     * target looks straight up or down, the spot is 1.75 blocks past it on the far side from the
     * samurai, and as a last resort along the samurai's own facing. For example, a target at the
     * origin looking toward +x gets the spot at x = -1.75.
     */
    private void phantomStep(LivingEntity target) {
        if (!(this.m_9236_() instanceof ServerLevel server)) return;
        Vec3 start = this.m_20182_();
        Vec3 targetLook = target.m_20154_().m_82542_(1.0D, 0.0D, 1.0D);
        Vec3 backDirection;
        if (targetLook.m_82556_() > 0.001D) {
            backDirection = targetLook.m_82541_().m_82490_(-1.0D);
        } else {
            Vec3 fromSamurai = target.m_20182_().m_82546_(start).m_82542_(1.0D, 0.0D, 1.0D);
            backDirection = fromSamurai.m_82556_() > 0.001D ? fromSamurai.m_82541_() : this.forwardFlat();
        }

        Vec3 desired = target.m_20182_().m_82549_(backDirection.m_82490_(1.75D));
        Vec3 strikePosition = this.findPhantomStepPosition(server, desired, target);
        // Facing the target uses atan2(dz, dx) in degrees minus 90. For example, a target due +z
        // of the spot gives 90 - 90 = 0 and one due +x gives -90.
        double yaw = Math.toDegrees(Math.atan2(target.m_20189_() - strikePosition.f_82481_, target.m_20185_() - strikePosition.f_82479_)) - 90.0D;

        this.triggerAnim("main", "dash_lunge");
        this.m_21573_().m_26573_();
        this.m_7678_(strikePosition.f_82479_, strikePosition.f_82480_, strikePosition.f_82481_, (float) yaw, this.m_146909_());
        this.m_20256_(Vec3.f_82478_);
        this.f_19812_ = true;

        // The packet carries the position from before the move, so clients can draw the path
        // between the old and new positions.
        IModeNetworking.sendToAllNear(server, this.m_20183_(), 112.0D, new SamuraiTeleportS2CPacket(start, strikePosition));
        AABB area = new AABB(
                strikePosition.f_82479_ - PHANTOM_STEP_RADIUS,
                strikePosition.f_82480_ - 1.0D,
                strikePosition.f_82481_ - PHANTOM_STEP_RADIUS,
                strikePosition.f_82479_ + PHANTOM_STEP_RADIUS,
                strikePosition.f_82480_ + 2.8D,
                strikePosition.f_82481_ + PHANTOM_STEP_RADIUS
        );
        for (LivingEntity victim : server.m_6443_(LivingEntity.class, area, this::isValidTarget)) {
            Vec3 flat = victim.m_20182_().m_82546_(strikePosition).m_82542_(1.0D, 0.0D, 1.0D);
            if (flat.m_82556_() > PHANTOM_STEP_RADIUS * PHANTOM_STEP_RADIUS) continue;
            // The chosen target takes 68 damage and anyone else in the radius takes 44. Knockback
            // points outward from the landing spot, and backDirection is used for a victim
            // standing exactly on it.
            float damage = victim == target ? 68.0F : 44.0F;
            if (victim.m_6469_(server.m_269111_().m_269333_(this), damage)) {
                victim.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 70, 1, false, true, true));
                victim.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 70, 0, false, true, true));
                Vec3 push = victim.m_20182_().m_82546_(strikePosition).m_82542_(1.0D, 0.0D, 1.0D);
                if (push.m_82556_() < 0.001D) push = backDirection;
                push = push.m_82541_().m_82490_(0.75D);
                victim.m_5997_(push.f_82479_, 0.16D, push.f_82481_);
                victim.f_19864_ = true;
            }
        }

        server.m_5594_(null, BlockPos.m_274446_(strikePosition), SoundEvents.f_11852_, SoundSource.HOSTILE, 1.10F, 0.70F);
        this.playAttackSound(server, strikePosition);
    }

    /**
     * Searches the column at the desired x and z, from 2 blocks above the target's block down to 3
     * below, and takes the first height from the top where the block below passes m_60804_ and the
     * samurai's box fits. If none of the six heights qualifies, the raw point at the target's y is
     * used unchecked.
     */
    private Vec3 findPhantomStepPosition(ServerLevel server, Vec3 desired, LivingEntity target) {
        BlockPos base = BlockPos.m_274561_(desired.f_82479_, target.m_20186_(), desired.f_82481_);
        for (int dy = 2; dy >= -3; dy--) {
            BlockPos feet = base.m_7918_(0, dy, 0);
            if (!server.m_8055_(feet.m_7495_()).m_60804_(server, feet.m_7495_())) continue;
            AABB box = this.m_6972_(this.m_20089_()).m_20384_(feet.m_123341_() + 0.5D, feet.m_123342_(), feet.m_123343_() + 0.5D);
            if (server.m_45756_(this, box)) {
                return new Vec3(feet.m_123341_() + 0.5D, feet.m_123342_(), feet.m_123343_() + 0.5D);
            }
        }
        return new Vec3(desired.f_82479_, target.m_20186_(), desired.f_82481_);
    }

    /**
     * The breath length is the flat distance to the target clamped between 3.5 and 22, with no
     * extra reach, so the wave ends at the target's distance.
     */
    private void startDragonBreath(LivingEntity target) {
        if (!(this.m_9236_() instanceof ServerLevel server)) return;
        Vec3 start = this.m_20182_().m_82520_(0.0D, 0.05D, 0.0D);
        Vec3 flat = target.m_20182_().m_82546_(start).m_82542_(1.0D, 0.0D, 1.0D);
        if (flat.m_82556_() < 0.001D) return;
        Vec3 direction = flat.m_82541_();
        double distance = Math.min(DRAGON_BREATH_MAX_DISTANCE, Math.max(DRAGON_BREATH_MIN_DISTANCE, Math.sqrt(flat.m_82556_())));
        Vec3 end = start.m_82549_(direction.m_82490_(distance));

        this.dragonBreathTicks = 1;
        this.dragonBreathPillarPulse = 0;
        this.dragonBreathStart = start;
        this.dragonBreathDirection = direction;
        this.dragonBreathDistance = distance;
        this.dragonBreathRunes.clear();
        // Eight runes sit at i/9 of the length for i = 1 to 8, so neither end of the line gets
        // one. A length of 18 gives runes every 2 blocks from 2 to 16.
        for (int i = 1; i <= 8; i++) {
            this.dragonBreathRunes.add(start.m_82549_(direction.m_82490_(distance * (i / 9.0D))));
        }

        this.triggerAnim("main", "combo_finisher_thrust");
        this.m_21573_().m_26573_();
        // A small forward nudge of 0.2 horizontally. Vertical speed is kept at 20% of its current
        // value, not zeroed.
        Vec3 burst = direction.m_82490_(0.20D);
        this.m_20334_(burst.f_82479_, this.m_20184_().f_82480_ * 0.2D, burst.f_82481_);
        this.f_19812_ = true;

        IModeNetworking.sendToAllNear(server, this.m_20183_(), 112.0D, new SamuraiWaveS2CPacket(start, end));
        this.m_9236_().m_5594_(null, this.m_20183_(), SoundEvents.f_11705_, SoundSource.HOSTILE, 1.15F, 0.85F);
    }

    private void tickDragonBreath() {
        if (!(this.m_9236_() instanceof ServerLevel server) || this.dragonBreathStart == null || this.dragonBreathDirection == null || this.dragonBreathRunes.isEmpty()) {
            this.clearDragonBreathState();
            return;
        }

        // During ticks 1 to 15 the wave front advances by one fifteenth of the length per tick and
        // reaches the end at tick 15. Victims are checked again every tick, so one standing in the
        // path can be hit on several ticks if the damage call accepts it. Ticks 16 to 30 do
        // nothing.
        if (this.dragonBreathTicks <= DRAGON_BREATH_WAVE_TICKS) {
            double progress = this.dragonBreathTicks / (double) DRAGON_BREATH_WAVE_TICKS;
            Vec3 waveFront = this.dragonBreathStart.m_82549_(this.dragonBreathDirection.m_82490_(this.dragonBreathDistance * progress));
            this.dealDragonBreathWave(server, waveFront);
        } else if (this.dragonBreathTicks > DRAGON_BREATH_WAVE_TICKS + DRAGON_BREATH_RUNE_TICKS
                && this.dragonBreathPillarPulse-- <= 0) {
            this.dealDragonBreathPillars(server, this.dragonBreathTicks <= DRAGON_BREATH_WAVE_TICKS + DRAGON_BREATH_RUNE_TICKS + 2);
            this.dragonBreathPillarPulse = DRAGON_BREATH_PILLAR_INTERVAL;
        }

        this.dragonBreathTicks++;
        if (this.dragonBreathTicks > DRAGON_BREATH_TOTAL_TICKS) {
            this.clearDragonBreathState();
        }
    }

    private void dealDragonBreathWave(ServerLevel server, Vec3 waveFront) {
        AABB area = new AABB(
                waveFront.f_82479_ - DRAGON_BREATH_WAVE_RADIUS,
                waveFront.f_82480_ - 1.0D,
                waveFront.f_82481_ - DRAGON_BREATH_WAVE_RADIUS,
                waveFront.f_82479_ + DRAGON_BREATH_WAVE_RADIUS,
                waveFront.f_82480_ + 2.8D,
                waveFront.f_82481_ + DRAGON_BREATH_WAVE_RADIUS
        );
        for (LivingEntity victim : server.m_6443_(LivingEntity.class, area, this::isValidTarget)) {
            Vec3 flat = victim.m_20182_().m_82546_(waveFront).m_82542_(1.0D, 0.0D, 1.0D);
            if (flat.m_82556_() > DRAGON_BREATH_WAVE_RADIUS * DRAGON_BREATH_WAVE_RADIUS) continue;
            if (victim.m_6469_(server.m_269111_().m_269333_(this), 14.0F)) {
                victim.m_20254_(3);
                victim.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 45, 0, false, true, true));
                Vec3 push = this.dragonBreathDirection.m_82490_(0.45D);
                victim.m_5997_(push.f_82479_, 0.10D, push.f_82481_);
                victim.f_19864_ = true;
            }
        }
    }

    /**
     * Every rune is tested on its own, so a victim standing where two rune circles overlap can be
     * hit by both in one pulse.
     */
    private void dealDragonBreathPillars(ServerLevel server, boolean initialBurst) {
        for (Vec3 rune : this.dragonBreathRunes) {
            AABB area = new AABB(
                    rune.f_82479_ - DRAGON_BREATH_PILLAR_RADIUS,
                    rune.f_82480_ - 1.0D,
                    rune.f_82481_ - DRAGON_BREATH_PILLAR_RADIUS,
                    rune.f_82479_ + DRAGON_BREATH_PILLAR_RADIUS,
                    rune.f_82480_ + 4.0D,
                    rune.f_82481_ + DRAGON_BREATH_PILLAR_RADIUS
            );
            for (LivingEntity victim : server.m_6443_(LivingEntity.class, area, this::isValidTarget)) {
                Vec3 flat = victim.m_20182_().m_82546_(rune).m_82542_(1.0D, 0.0D, 1.0D);
                if (flat.m_82556_() > DRAGON_BREATH_PILLAR_RADIUS * DRAGON_BREATH_PILLAR_RADIUS) continue;
                float damage = initialBurst ? 24.0F : 13.0F;
                if (victim.m_6469_(server.m_269111_().m_269333_(this), damage)) {
                    victim.m_20254_(initialBurst ? 6 : 4);
                    victim.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 60, 1, false, true, true));
                    victim.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 55, 0, false, true, true));
                    Vec3 away = flat.m_82556_() > 0.001D ? flat.m_82541_() : this.dragonBreathDirection;
                    victim.m_5997_(away.f_82479_ * 0.35D, initialBurst ? 0.32D : 0.16D, away.f_82481_ * 0.35D);
                    victim.f_19864_ = true;
                }
            }
        }
        // The sound plays at index size/2, which is the fifth of the eight runes, near the middle
        // of the line.
        server.m_5594_(null, BlockPos.m_274446_(this.dragonBreathRunes.get(this.dragonBreathRunes.size() / 2)), SoundEvents.f_11705_, SoundSource.HOSTILE, 1.0F, initialBurst ? 0.65F : 0.90F);
    }

    private void clearDragonBreathState() {
        this.dragonBreathTicks = 0;
        this.dragonBreathPillarPulse = 0;
        this.dragonBreathStart = null;
        this.dragonBreathDirection = null;
        this.dragonBreathDistance = 0.0D;
        this.dragonBreathRunes.clear();
    }

    /**
     * Starts the five-hit dance: a 0.55 lunge toward the target with a slight lift, plus a packet
     * carrying both positions. A target straight above or below gets no lunge, but the dance still
     * runs.
     */
    private void startFallingPetalsDance(LivingEntity target) {
        if (!(this.m_9236_() instanceof ServerLevel server)) return;
        this.triggerAnim("main", "combo_five_hit");
        this.m_21573_().m_26573_();
        this.petalDanceTicks = 1;
        this.petalDanceHitIndex = 0;
        this.petalDanceTargetId = target.m_20148_();

        Vec3 toward = target.m_20182_().m_82546_(this.m_20182_()).m_82542_(1.0D, 0.0D, 1.0D);
        if (toward.m_82556_() > 0.001D) {
            Vec3 direction = toward.m_82541_();
            this.m_20256_(direction.m_82490_(0.55D).m_82520_(0.0D, 0.05D, 0.0D));
            this.f_19812_ = true;
        }

        IModeNetworking.sendToAllNear(server, this.m_20183_(), 96.0D, new SamuraiComboS2CPacket(this.m_20182_(), target.m_20182_()));
    }

    private void tickFallingPetalsDance() {
        if (!(this.m_9236_() instanceof ServerLevel server)) {
            this.petalDanceTicks = 0;
            this.petalDanceHitIndex = 0;
            this.petalDanceTargetId = null;
            return;
        }

        // The samurai keeps chasing the saved target between hits, so the swings follow a
        // retreating target instead of landing where the dance began.
        LivingEntity target = this.petalDanceTarget();
        if (target != null && target.m_6084_()) {
            this.m_21563_().m_24960_(target, 65.0F, 65.0F);
            this.rushTowardPetalTarget(target);
        }

        // At most one hit fires per call. Hits 0 to 2 use a 3.35 radius centred 1.25 blocks ahead
        // of the samurai. The last hit, the finisher, is centred on the target if it is still
        // alive, otherwise 1.25 blocks ahead. Damage runs 18, 21, 26 and then 46.
        if (this.petalDanceHitIndex < PETAL_DANCE_HIT_TIMINGS.length && this.petalDanceTicks >= PETAL_DANCE_HIT_TIMINGS[this.petalDanceHitIndex]) {
            boolean finisher = this.petalDanceHitIndex == PETAL_DANCE_HIT_TIMINGS.length - 1;
            Vec3 center = finisher && target != null && target.m_6084_() ? target.m_20182_() : this.m_20182_().m_82549_(this.forwardFlat().m_82490_(1.25D));
            float baseDamage = switch (this.petalDanceHitIndex) {
                case 0 -> 18.0F;
                case 1 -> 21.0F;
                case 2 -> 26.0F;
                default -> 46.0F;
            };
            float damage = baseDamage;
            double radius = finisher ? PETAL_DANCE_FINAL_RADIUS : 3.35D;
            this.performPetalDanceHit(server, center, damage, radius, finisher);
            this.petalDanceHitIndex++;
        }

        this.petalDanceTicks++;
        if (this.petalDanceTicks > PETAL_DANCE_TOTAL_TICKS) {
            this.petalDanceTicks = 0;
            this.petalDanceHitIndex = 0;
            this.petalDanceTargetId = null;
        }
    }

    /**
     * The chase only applies between 1.7 and 9 flat blocks (81 is 9 squared). This stops the
     * samurai from overrunning a target it is already touching and from chasing one far out of
     * reach. Vertical speed is damped to a quarter of its current value.
     */
    private void rushTowardPetalTarget(LivingEntity target) {
        Vec3 flat = target.m_20182_().m_82546_(this.m_20182_()).m_82542_(1.0D, 0.0D, 1.0D);
        double distSqr = flat.m_82556_();
        if (distSqr < 1.7D * 1.7D || distSqr > 81.0D) return;
        Vec3 direction = flat.m_82541_();
        this.m_20256_(direction.m_82490_(0.48D).m_82520_(0.0D, this.m_20184_().f_82480_ * 0.25D, 0.0D));
        this.f_19812_ = true;
    }

    /**
     * Looks up the saved UUID first. If the entity is gone or not a LivingEntity, it falls back to
     * m_5448_(), the same value the chooser uses as its target. The result can still be null.
     */
    private LivingEntity petalDanceTarget() {
        if (this.m_9236_() instanceof ServerLevel server && this.petalDanceTargetId != null) {
            Entity entity = server.m_8791_(this.petalDanceTargetId);
            return entity instanceof LivingEntity living ? living : this.m_5448_();
        }
        return this.m_5448_();
    }

    private void performPetalDanceHit(ServerLevel server, Vec3 center, float damage, double radius, boolean finisher) {
        Vec3 look = this.forwardFlat();
        AABB area = new AABB(
                center.f_82479_ - radius,
                center.f_82480_ - 1.0D,
                center.f_82481_ - radius,
                center.f_82479_ + radius,
                center.f_82480_ + 2.8D,
                center.f_82481_ + radius
        );
        for (LivingEntity victim : server.m_6443_(LivingEntity.class, area, this::isValidTarget)) {
            Vec3 toVictim = victim.m_20182_().m_82546_(this.m_20182_()).m_82542_(1.0D, 0.0D, 1.0D);
            Vec3 fromCenter = victim.m_20182_().m_82546_(center).m_82542_(1.0D, 0.0D, 1.0D);
            if (fromCenter.m_82556_() > radius * radius) continue;
            // Non-finisher hits skip victims more than about 110 degrees from the samurai's
            // facing, since acos(-0.35) is about 110. This gives roughly a 220-degree front arc.
            // The finisher hits the full circle and pushes outward from its centre instead of
            // along the facing.
            if (!finisher && toVictim.m_82556_() > 0.001D && toVictim.m_82541_().m_82526_(look) < -0.35D) continue;
            if (!victim.m_6469_(server.m_269111_().m_269333_(this), damage)) continue;

            victim.m_7292_(new MobEffectInstance(MobEffects.f_19597_, finisher ? 90 : 45, finisher ? 2 : 1, false, true, true));
            if (finisher) {
                victim.m_20254_(5);
                victim.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 90, 0, false, true, true));
            }
            Vec3 pushBase = finisher ? victim.m_20182_().m_82546_(center).m_82542_(1.0D, 0.0D, 1.0D) : look;
            if (pushBase.m_82556_() > 0.001D) {
                Vec3 push = pushBase.m_82541_().m_82490_(finisher ? 1.35D : 0.55D);
                victim.m_5997_(push.f_82479_, finisher ? 0.32D : 0.12D, push.f_82481_);
                victim.f_19864_ = true;
            }
        }
        this.playAttackSound(server, center);
        if (finisher) {
            server.m_5594_(null, BlockPos.m_274446_(center), SoundEvents.f_11913_, SoundSource.HOSTILE, 1.25F, 1.35F);
        }
    }

    /**
     * Horizontal unit facing, with +z as a fallback when the look vector is vertical. This means
     * callers never normalize a zero vector.
     */
    private Vec3 forwardFlat() {
        Vec3 look = this.m_20154_().m_82542_(1.0D, 0.0D, 1.0D);
        if (look.m_82556_() < 0.001D) return new Vec3(0.0D, 0.0D, 1.0D);
        return look.m_82541_();
    }

    /**
     * The lotus is fixed 1.15 blocks toward the target, at the samurai's own height. If both the
     * target direction and the samurai's look are vertical, the normalized zero vector fails the
     * length check and +z is used.
     */
    private void startHellfireLotus(LivingEntity target) {
        if (!(this.m_9236_() instanceof ServerLevel server)) return;
        Vec3 toward = target.m_20182_().m_82546_(this.m_20182_()).m_82542_(1.0D, 0.0D, 1.0D);
        Vec3 direction = toward.m_82556_() > 0.001D ? toward.m_82541_() : this.m_20154_().m_82542_(1.0D, 0.0D, 1.0D).m_82541_();
        if (direction.m_82556_() < 0.001D) direction = new Vec3(0.0D, 0.0D, 1.0D);
        Vec3 center = this.m_20182_().m_82549_(direction.m_82490_(1.15D));
        this.lotusCenter = new Vec3(center.f_82479_, this.m_20186_(), center.f_82481_);
        this.lotusWindupTicks = LOTUS_WINDUP_TICKS;
        this.lotusHazardTicks = 0;
        this.lotusHazardPulse = 0;

        this.triggerAnim("main", "overhead_cut");
        this.m_21573_().m_26573_();
        this.m_20256_(Vec3.f_82478_);
        this.f_19812_ = true;

        IModeNetworking.sendToAllNear(server, this.m_20183_(), 96.0D, new SamuraiLotusS2CPacket(this.m_20182_(), this.lotusCenter));
        this.m_9236_().m_5594_(null, this.m_20183_(), SoundEvents.f_11705_, SoundSource.HOSTILE, 1.4F, 0.55F);
    }

    private void tickHellfireLotus() {
        // A missing centre or a level that is not a ServerLevel cancels both the windup and the
        // linger.
        if (!(this.m_9236_() instanceof ServerLevel server) || this.lotusCenter == null) {
            this.lotusWindupTicks = 0;
            this.lotusHazardTicks = 0;
            this.lotusCenter = null;
            return;
        }

        // The call that finishes the windup detonates and returns. Burning starts on the next
        // call, when the pulse is already 0, and then repeats every 11 calls: 9 burns across the
        // 90 linger ticks.
        if (this.lotusWindupTicks > 0) {
            this.lotusWindupTicks--;
            if (this.lotusWindupTicks == 0) {
                this.detonateHellfireLotus(server);
                this.lotusHazardTicks = LOTUS_LINGER_TICKS;
                this.lotusHazardPulse = 0;
            }
            return;
        }

        if (this.lotusHazardTicks > 0) {
            this.lotusHazardTicks--;
            if (this.lotusHazardPulse-- <= 0) {
                this.burnHellfireLotus(server);
                this.lotusHazardPulse = LOTUS_DAMAGE_INTERVAL;
            }
            // Clearing the centre once the linger ends, together with both counters at 0, stops
            // m_8024_ from calling this method again.
            if (this.lotusHazardTicks <= 0) this.lotusCenter = null;
        }
    }

    private void detonateHellfireLotus(ServerLevel server) {
        AABB area = new AABB(
                this.lotusCenter.f_82479_ - LOTUS_RADIUS,
                this.lotusCenter.f_82480_ - 1.0D,
                this.lotusCenter.f_82481_ - LOTUS_RADIUS,
                this.lotusCenter.f_82479_ + LOTUS_RADIUS,
                this.lotusCenter.f_82480_ + 3.0D,
                this.lotusCenter.f_82481_ + LOTUS_RADIUS
        );
        for (LivingEntity victim : server.m_6443_(LivingEntity.class, area, this::isValidTarget)) {
            // Distance is compared after dropping y from both points, so height within the box
            // does not matter. The box itself only spans 1 block below to 3 above the centre.
            double distanceSqr = victim.m_20182_().m_82542_(1.0D, 0.0D, 1.0D).m_82557_(this.lotusCenter.m_82542_(1.0D, 0.0D, 1.0D));
            if (distanceSqr > LOTUS_RADIUS * LOTUS_RADIUS) continue;
            if (victim.m_6469_(server.m_269111_().m_269333_(this), 48.0F)) {
                victim.m_20254_(7);
                victim.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 80, 2, false, true, true));
                Vec3 away = victim.m_20182_().m_82546_(this.lotusCenter).m_82542_(1.0D, 0.0D, 1.0D);
                if (away.m_82556_() > 0.001D) {
                    Vec3 push = away.m_82541_().m_82490_(1.15D);
                    victim.m_5997_(push.f_82479_, 0.38D, push.f_82481_);
                    victim.f_19864_ = true;
                }
            }
        }
        server.m_5594_(null, BlockPos.m_274446_(this.lotusCenter), SoundEvents.f_11913_, SoundSource.HOSTILE, 1.5F, 0.75F);
    }

    /**
     * The lingering burn hits the same 5-block circle as the detonation, for 9 damage with a short
     * effect and no knockback.
     */
    private void burnHellfireLotus(ServerLevel server) {
        AABB area = new AABB(
                this.lotusCenter.f_82479_ - LOTUS_RADIUS,
                this.lotusCenter.f_82480_ - 1.0D,
                this.lotusCenter.f_82481_ - LOTUS_RADIUS,
                this.lotusCenter.f_82479_ + LOTUS_RADIUS,
                this.lotusCenter.f_82480_ + 3.0D,
                this.lotusCenter.f_82481_ + LOTUS_RADIUS
        );
        for (LivingEntity victim : server.m_6443_(LivingEntity.class, area, this::isValidTarget)) {
            double distanceSqr = victim.m_20182_().m_82542_(1.0D, 0.0D, 1.0D).m_82557_(this.lotusCenter.m_82542_(1.0D, 0.0D, 1.0D));
            if (distanceSqr > LOTUS_RADIUS * LOTUS_RADIUS) continue;
            if (victim.m_6469_(server.m_269111_().m_269333_(this), 9.0F)) {
                victim.m_20254_(4);
                victim.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 35, 1, false, true, true));
            }
        }
    }

    /**
     * The animation and path stop happen before the zero-distance check, so a target straight
     * above still triggers the visuals but no cut.
     */
    private void flashCut(LivingEntity target) {
        if (!(this.m_9236_() instanceof ServerLevel server)) return;
        this.triggerAnim("main", "draw_cut");
        this.m_21573_().m_26573_();
        Vec3 start = this.m_20182_();
        Vec3 targetPosition = target.m_20182_();
        Vec3 flat = targetPosition.m_82546_(start).m_82542_(1.0D, 0.0D, 1.0D);
        if (flat.m_82556_() < 0.001D) return;
        Vec3 direction = flat.m_82541_();
        Vec3 backPosition = this.flashBackPosition(target, direction);
        // The slash line runs from the samurai to 1.2 blocks past the landing spot behind the
        // target, or past the target if that lies further along, so the target always lies on it.
        double targetAhead = Math.max(0.0D, targetPosition.m_82546_(backPosition).m_82526_(direction));
        Vec3 end = backPosition.m_82549_(direction.m_82490_(1.2D + targetAhead));

        // Damage is dealt along the line from the old position before the samurai is moved behind
        // the target, so the samurai's own new position does not affect who is hit.
        IModeNetworking.sendToAllNear(server, this.m_20183_(), 96.0D, new SamuraiFlashS2CPacket(start, targetPosition));
        this.dealFlashLineDamage(server, start.m_82520_(0.0D, 0.8D, 0.0D), end.m_82520_(0.0D, 0.8D, 0.0D), target);

        double yaw = Math.toDegrees(Math.atan2(target.m_20189_() - backPosition.f_82481_, target.m_20185_() - backPosition.f_82479_)) - 90.0D;
        this.m_7678_(backPosition.f_82479_, backPosition.f_82480_, backPosition.f_82481_, (float) yaw, this.m_146909_());
        this.m_20256_(Vec3.f_82478_);
        this.f_19812_ = true;
        this.playAttackSound(server, targetPosition);
    }

    /**
     * 1.65 blocks behind the target, opposite its horizontal look. If the target looks straight up
     * or down, the spot is 1.65 past it along the slash direction.
     */
    private Vec3 flashBackPosition(LivingEntity target, Vec3 slashDirection) {
        Vec3 targetLook = target.m_20154_().m_82542_(1.0D, 0.0D, 1.0D);
        Vec3 backDirection = targetLook.m_82556_() > 0.001D ? targetLook.m_82541_().m_82490_(-1.0D) : slashDirection;
        return target.m_20182_().m_82549_(backDirection.m_82490_(1.65D));
    }

    /**
     * Each victim's mid-height point is projected onto the line as t = (p - start) · line /
     * |line|², accepting t slightly outside 0 to 1. The point is then clamped to the segment and
     * the hit needs to be within 1.65 blocks. For example, with a line from x = 0 to x = 10 and a
     * victim's middle at x = 5, one block off the line, t is 0.5 and the distance is about 1, so
     * it is hit.
     */
    private void dealFlashLineDamage(ServerLevel server, Vec3 start, Vec3 end, LivingEntity primaryTarget) {
        Vec3 line = end.m_82546_(start);
        double lineLengthSqr = line.m_82556_();
        if (lineLengthSqr < 0.001D) return;

        // The box is widened by 2 horizontally and 1.8 vertically so it contains the whole
        // 1.65-block tube around the line.
        AABB area = new AABB(start, end).m_82377_(2.0D, 1.8D, 2.0D);
        for (LivingEntity victim : server.m_6443_(LivingEntity.class, area, this::isValidTarget)) {
            double t = victim.m_20182_().m_82520_(0.0D, victim.m_20206_() * 0.5D, 0.0D).m_82546_(start).m_82526_(line) / lineLengthSqr;
            if (t < -0.05D || t > 1.05D) continue;
            Vec3 closest = start.m_82549_(line.m_82490_(Math.max(0.0D, Math.min(1.0D, t))));
            double distanceSqr = victim.m_20182_().m_82520_(0.0D, victim.m_20206_() * 0.5D, 0.0D).m_82557_(closest);
            if (distanceSqr > 1.65D * 1.65D) continue;

            // The primary target takes 64 damage and anyone else on the line takes 48. Everyone
            // hit is pushed along the line direction.
            float damage = victim == primaryTarget ? 64.0F : 48.0F;
            if (victim.m_6469_(server.m_269111_().m_269333_(this), damage)) {
                victim.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 80, 1, false, true, true));
                victim.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 80, 0, false, true, true));
                Vec3 push = end.m_82546_(start).m_82542_(1.0D, 0.0D, 1.0D).m_82541_().m_82490_(0.85D);
                victim.m_5997_(push.f_82479_, 0.18D, push.f_82481_);
                victim.f_19864_ = true;
            }
        }
    }

    /**
     * A gap closer only: a 1.85 horizontal launch toward the target plus a 0.08 lift. It deals no
     * damage itself; the melee goal takes over on arrival.
     */
    private void dashLunge(LivingEntity target) {
        this.triggerAnim("main", "dash_lunge");
        this.m_21573_().m_26573_();
        Vec3 toward = target.m_20182_().m_82546_(this.m_20182_());
        Vec3 flat = new Vec3(toward.f_82479_, 0.0D, toward.f_82481_);
        if (flat.m_82556_() < 0.001D) return;
        Vec3 direction = flat.m_82541_();
        this.m_20256_(direction.m_82490_(1.85D).m_82520_(0.0D, 0.08D, 0.0D));
        this.f_19812_ = true;
        if (this.m_9236_() instanceof ServerLevel server) {
            this.playAttackSound(server, this.m_20182_());
        }
    }

    /**
     * Opens the four-hit Rising Slash with a small 0.18 step toward the target. The packet lets
     * clients show the sequence from the start.
     */
    private void startRisingSlash(LivingEntity target) {
        if (!(this.m_9236_() instanceof ServerLevel server)) return;
        this.triggerAnim("main", "combo_rising_slash");
        this.m_21573_().m_26573_();
        this.risingSlashTicks = 1;
        this.risingSlashHitIndex = 0;
        this.risingSlashTargetId = target.m_20148_();

        Vec3 toward = target.m_20182_().m_82546_(this.m_20182_()).m_82542_(1.0D, 0.0D, 1.0D);
        if (toward.m_82556_() > 0.001D) {
            Vec3 direction = toward.m_82541_();
            this.m_20256_(direction.m_82490_(0.18D).m_82520_(0.0D, 0.02D, 0.0D));
            this.f_19812_ = true;
        }

        IModeNetworking.sendToAllNear(server, this.m_20183_(), 104.0D, new SamuraiRisingS2CPacket(this.m_20182_(), target.m_20182_()));
        this.m_9236_().m_5594_(null, this.m_20183_(), SoundEvents.f_11705_, SoundSource.HOSTILE, 0.90F, 0.85F);
    }

    private void tickRisingSlash() {
        LivingEntity target = this.risingSlashTarget();
        if (target != null && target.m_6084_()) {
            this.m_21563_().m_24960_(target, 70.0F, 70.0F);
        }

        // The first hit is a ground sweep all around the samurai. The next two are arcs centred
        // 1.6 and then 2.05 blocks ahead, from 1.15 + stage × 0.45. The last is a burst on the
        // target, and the stored target takes 7, 7 and then 12 extra damage on the later hits.
        if (this.risingSlashHitIndex < RISING_SLASH_HIT_TIMINGS.length && this.risingSlashTicks >= RISING_SLASH_HIT_TIMINGS[this.risingSlashHitIndex]) {
            switch (this.risingSlashHitIndex) {
                case 0 -> this.performRisingGroundSweep(34.0F, RISING_SLASH_GROUND_RADIUS);
                case 1 -> this.performRisingArcHit(42.0F, RISING_SLASH_RISE_RADIUS, target, 1);
                case 2 -> this.performRisingArcHit(48.0F, RISING_SLASH_RISE_RADIUS, target, 2);
                default -> this.performRisingApexBurst(66.0F, RISING_SLASH_APEX_RADIUS, target);
            }
            this.risingSlashHitIndex++;
        }

        this.risingSlashTicks++;
        if (this.risingSlashTicks > RISING_SLASH_TOTAL_TICKS) {
            this.risingSlashTicks = 0;
            this.risingSlashHitIndex = 0;
            this.risingSlashTargetId = null;
        }
    }

    private LivingEntity risingSlashTarget() {
        if (this.m_9236_() instanceof ServerLevel server && this.risingSlashTargetId != null) {
            Entity entity = server.m_8791_(this.risingSlashTargetId);
            return entity instanceof LivingEntity living ? living : this.m_5448_();
        }
        return this.m_5448_();
    }

    /**
     * The sweep has no facing check. It hits anything within 3.2 flat blocks and 1.4 vertically of
     * the samurai's box, and pushes victims outward.
     */
    private void performRisingGroundSweep(float damage, double radius) {
        if (!(this.m_9236_() instanceof ServerLevel server)) return;
        Vec3 center = this.m_20182_();
        AABB area = this.m_20191_().m_82377_(radius, 1.4D, radius);
        for (LivingEntity victim : server.m_6443_(LivingEntity.class, area, this::isValidTarget)) {
            Vec3 flat = victim.m_20182_().m_82546_(center).m_82542_(1.0D, 0.0D, 1.0D);
            if (flat.m_82556_() > radius * radius) continue;
            if (victim.m_6469_(server.m_269111_().m_269333_(this), damage)) {
                victim.m_20254_(4);
                victim.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 60, 1, false, true, true));
                Vec3 away = flat.m_82556_() > 0.001D ? flat.m_82541_() : this.forwardFlat();
                victim.m_5997_(away.f_82479_ * 0.65D, 0.18D, away.f_82481_ * 0.65D);
                victim.f_19864_ = true;
            }
        }
        this.playAttackSound(server, this.m_20182_());
    }

    /**
     * A taller box, up to 4.8 above the centre, lets the rising arc catch victims already launched
     * by the previous hit. Victims more than about 99 degrees off the facing are skipped, since
     * acos(-0.15) is about 98.6. Lift grows with the stage: 0.67, then 0.79.
     */
    private void performRisingArcHit(float damage, double radius, LivingEntity target, int stage) {
        if (!(this.m_9236_() instanceof ServerLevel server)) return;
        Vec3 look = this.forwardFlat();
        Vec3 center = this.m_20182_().m_82549_(look.m_82490_(1.15D + stage * 0.45D));
        AABB area = new AABB(
                center.f_82479_ - radius,
                center.f_82480_ - 1.0D,
                center.f_82481_ - radius,
                center.f_82479_ + radius,
                center.f_82480_ + 4.8D,
                center.f_82481_ + radius
        );
        for (LivingEntity victim : server.m_6443_(LivingEntity.class, area, this::isValidTarget)) {
            Vec3 toVictim = victim.m_20182_().m_82546_(this.m_20182_()).m_82542_(1.0D, 0.0D, 1.0D);
            Vec3 fromCenter = victim.m_20182_().m_82546_(center).m_82542_(1.0D, 0.0D, 1.0D);
            if (fromCenter.m_82556_() > radius * radius) continue;
            if (toVictim.m_82556_() < 0.0001D) continue;
            if (toVictim.m_82541_().m_82526_(look) < -0.15D) continue;

            float finalDamage = victim == target ? damage + 7.0F : damage;
            if (victim.m_6469_(server.m_269111_().m_269333_(this), finalDamage)) {
                victim.m_20254_(5);
                victim.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 70, 1, false, true, true));
                victim.m_5997_(look.f_82479_ * 0.55D, 0.55D + stage * 0.12D, look.f_82481_ * 0.55D);
                victim.f_19864_ = true;
            }
        }
        this.playAttackSound(server, center);
    }

    /**
     * Centred on the target if it is still alive, otherwise 1.8 blocks ahead. The 5.5 height and
     * 0.85 lift make this the strongest launch of the sequence.
     */
    private void performRisingApexBurst(float damage, double radius, LivingEntity target) {
        if (!(this.m_9236_() instanceof ServerLevel server)) return;
        Vec3 center = target != null && target.m_6084_() ? target.m_20182_() : this.m_20182_().m_82549_(this.forwardFlat().m_82490_(1.8D));
        AABB area = new AABB(
                center.f_82479_ - radius,
                center.f_82480_ - 1.0D,
                center.f_82481_ - radius,
                center.f_82479_ + radius,
                center.f_82480_ + 5.5D,
                center.f_82481_ + radius
        );
        for (LivingEntity victim : server.m_6443_(LivingEntity.class, area, this::isValidTarget)) {
            Vec3 flat = victim.m_20182_().m_82546_(center).m_82542_(1.0D, 0.0D, 1.0D);
            if (flat.m_82556_() > radius * radius) continue;
            float finalDamage = victim == target ? damage + 12.0F : damage;
            if (victim.m_6469_(server.m_269111_().m_269333_(this), finalDamage)) {
                victim.m_20254_(8);
                victim.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 100, 2, false, true, true));
                victim.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 90, 1, false, true, true));
                Vec3 away = flat.m_82556_() > 0.001D ? flat.m_82541_() : this.forwardFlat();
                victim.m_5997_(away.f_82479_ * 1.05D, 0.85D, away.f_82481_ * 1.05D);
                victim.f_19864_ = true;
            }
        }
        this.playAttackSound(server, center);
        server.m_5594_(null, BlockPos.m_274446_(center), SoundEvents.f_11913_, SoundSource.HOSTILE, 1.45F, 0.85F);
        server.m_5594_(null, BlockPos.m_274446_(center), SoundEvents.f_11705_, SoundSource.HOSTILE, 1.10F, 1.05F);
    }

    /**
     * Starts the three-hit Iai combo with a 0.28 step toward the target. The counter starting at 1
     * makes the first hit land on the sixth tick call.
     */
    private void startIaiCombo(LivingEntity target) {
        if (!(this.m_9236_() instanceof ServerLevel server)) return;
        this.triggerAnim("main", "combo_three_hit");
        this.m_21573_().m_26573_();
        this.comboTicks = 1;
        this.comboHitIndex = 0;
        this.comboTargetId = target.m_20148_();

        Vec3 toward = target.m_20182_().m_82546_(this.m_20182_()).m_82542_(1.0D, 0.0D, 1.0D);
        if (toward.m_82556_() > 0.001D) {
            Vec3 direction = toward.m_82541_();
            this.m_20256_(direction.m_82490_(0.28D).m_82520_(0.0D, 0.02D, 0.0D));
            this.f_19812_ = true;
        }

        IModeNetworking.sendToAllNear(server, this.m_20183_(), 96.0D, new SamuraiIaiS2CPacket(this.m_20182_(), target.m_20182_()));
    }

    private void tickIaiCombo() {
        LivingEntity target = this.comboTarget();
        if (target != null && target.m_6084_()) {
            this.m_21563_().m_24960_(target, 70.0F, 70.0F);
        }

        // Hit 0 reuses performArcHit for 30 damage without the extra effect. Hit 1 is a frontal
        // sever for 52, or 60 on the stored target. Hit 2 is a 6-block burst on the target for 44,
        // or 54 on it.
        if (this.comboHitIndex < IAI_HIT_TIMINGS.length && this.comboTicks >= IAI_HIT_TIMINGS[this.comboHitIndex]) {
            switch (this.comboHitIndex) {
                case 0 -> this.performArcHit(30.0F, IAI_SLASH_RADIUS, 0.12D, 0.45D, false);
                case 1 -> this.performIaiSeverHit(52.0F, IAI_SEVER_RADIUS, target);
                default -> this.performIaiSheathBurst(44.0F, IAI_SHEATH_RADIUS, target);
            }
            this.comboHitIndex++;
        }

        this.comboTicks++;
        if (this.comboTicks > IAI_TOTAL_TICKS) {
            this.comboTicks = 0;
            this.comboHitIndex = 0;
            this.comboTargetId = null;
        }
    }

    private LivingEntity comboTarget() {
        if (this.m_9236_() instanceof ServerLevel server && this.comboTargetId != null) {
            Entity entity = server.m_8791_(this.comboTargetId);
            return entity instanceof LivingEntity living ? living : this.m_5448_();
        }
        return this.m_5448_();
    }

    /**
     * Centred 1.5 blocks ahead with the same roughly 99-degree cone as the rising arcs. A victim
     * standing inside the samurai's own position has no direction and is skipped.
     */
    private void performIaiSeverHit(float damage, double radius, LivingEntity target) {
        if (!(this.m_9236_() instanceof ServerLevel server)) return;
        Vec3 look = this.forwardFlat();
        Vec3 center = this.m_20182_().m_82549_(look.m_82490_(1.5D));
        AABB area = new AABB(
                center.f_82479_ - radius,
                center.f_82480_ - 1.0D,
                center.f_82481_ - radius,
                center.f_82479_ + radius,
                center.f_82480_ + 3.25D,
                center.f_82481_ + radius
        );
        for (LivingEntity victim : server.m_6443_(LivingEntity.class, area, this::isValidTarget)) {
            Vec3 toVictim = victim.m_20182_().m_82546_(this.m_20182_()).m_82542_(1.0D, 0.0D, 1.0D);
            Vec3 fromCenter = victim.m_20182_().m_82546_(center).m_82542_(1.0D, 0.0D, 1.0D);
            if (fromCenter.m_82556_() > radius * radius) continue;
            if (toVictim.m_82556_() < 0.0001D) continue;
            if (toVictim.m_82541_().m_82526_(look) < -0.15D) continue;

            float finalDamage = victim == target ? damage + 8.0F : damage;
            if (victim.m_6469_(server.m_269111_().m_269333_(this), finalDamage)) {
                victim.m_20254_(4);
                victim.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 70, 1, false, true, true));
                victim.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 70, 0, false, true, true));
                Vec3 push = look.m_82490_(0.60D);
                victim.m_5997_(push.f_82479_, 0.22D, push.f_82481_);
                victim.f_19864_ = true;
            }
        }
        this.playAttackSound(server, center);
    }

    /**
     * The sheath burst hits everything in a 6-block circle around the target with no facing check.
     * A victim at the exact centre is pushed along the samurai's facing.
     */
    private void performIaiSheathBurst(float damage, double radius, LivingEntity target) {
        if (!(this.m_9236_() instanceof ServerLevel server)) return;
        Vec3 center = target != null && target.m_6084_() ? target.m_20182_() : this.m_20182_().m_82549_(this.forwardFlat().m_82490_(1.75D));
        AABB area = new AABB(
                center.f_82479_ - radius,
                center.f_82480_ - 1.0D,
                center.f_82481_ - radius,
                center.f_82479_ + radius,
                center.f_82480_ + 3.5D,
                center.f_82481_ + radius
        );
        for (LivingEntity victim : server.m_6443_(LivingEntity.class, area, this::isValidTarget)) {
            Vec3 flat = victim.m_20182_().m_82546_(center).m_82542_(1.0D, 0.0D, 1.0D);
            if (flat.m_82556_() > radius * radius) continue;
            float finalDamage = victim == target ? damage + 10.0F : damage;
            if (victim.m_6469_(server.m_269111_().m_269333_(this), finalDamage)) {
                victim.m_20254_(6);
                victim.m_7292_(new MobEffectInstance(MobEffects.f_19615_, 100, 0, false, true, true));
                victim.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 90, 1, false, true, true));
                Vec3 pushBase = flat.m_82556_() > 0.001D ? flat.m_82541_() : this.forwardFlat();
                victim.m_5997_(pushBase.f_82479_ * 0.9D, 0.28D, pushBase.f_82481_ * 0.9D);
                victim.f_19864_ = true;
            }
        }
        this.playAttackSound(server, center);
        server.m_5594_(null, BlockPos.m_274446_(center), SoundEvents.f_11705_, SoundSource.HOSTILE, 0.85F, 1.25F);
    }

    /**
     * Hits within radius of the samurai's position and within about 101.5 degrees of its facing,
     * since acos(-0.20) is about 101.5. Knockback is outward with the given lift. The final flag
     * adds an 80-tick f_19613_ effect on top of the 35-tick f_19597_ effect that every hit here
     * applies.
     */
    private void performArcHit(float damage, double radius, double lift, double knockback, boolean appliesBleedLikeWeakness) {
        if (!(this.m_9236_() instanceof ServerLevel server)) return;
        Vec3 look = this.m_20154_().m_82542_(1.0D, 0.0D, 1.0D);
        if (look.m_82556_() < 0.001D) look = new Vec3(0.0D, 0.0D, 1.0D);
        look = look.m_82541_();

        AABB area = this.m_20191_().m_82377_(radius, 2.25D, radius);
        for (LivingEntity victim : server.m_6443_(LivingEntity.class, area, this::isValidTarget)) {
            Vec3 toVictim = victim.m_20182_().m_82546_(this.m_20182_()).m_82542_(1.0D, 0.0D, 1.0D);
            if (toVictim.m_82556_() > radius * radius) continue;
            if (toVictim.m_82556_() < 0.0001D) continue;
            double dot = toVictim.m_82541_().m_82526_(look);
            if (dot < -0.20D) continue;
            if (victim.m_6469_(server.m_269111_().m_269333_(this), damage)) {
                Vec3 away = victim.m_20182_().m_82546_(this.m_20182_()).m_82542_(1.0D, 0.0D, 1.0D);
                if (away.m_82556_() > 0.001D) {
                    Vec3 push = away.m_82541_().m_82490_(knockback);
                    victim.m_5997_(push.f_82479_, lift, push.f_82481_);
                    victim.f_19864_ = true;
                }
                victim.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 35, 0, false, true, true));
                if (appliesBleedLikeWeakness) {
                    victim.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 80, 0, false, true, true));
                }
            }
        }
        this.playAttackSound(server, this.m_20182_());
    }

    /**
     * Every hit query uses this filter. It rejects the samurai itself and anything failing
     * m_6084_(). While the samurai counts as a servant combatant, the ritual manager decides;
     * otherwise MobAlignment does.
     */
    private boolean isValidTarget(LivingEntity victim) {
        if (victim == this || !victim.m_6084_()) return false;
        if (NecromancyServantData.isServantCombatant(this)) {
            return NecromancyRitualManager.canServantAdoptTarget(this, victim);
        }
        return MobAlignment.canDamage(this, victim);
    }

    @Override
    public boolean m_7327_(Entity target) {
        boolean hit = super.m_7327_(target);
        // Only a successful hit outside the three combos picks one of five swing animations at
        // random (m_188503_(5) gives 0 to 4, with 4 going to default). This leaves combo
        // animations untouched.
        if (hit && this.m_9236_() instanceof ServerLevel server && this.comboTicks <= 0 && this.petalDanceTicks <= 0 && this.risingSlashTicks <= 0) {
            String anim = switch (this.f_19796_.m_188503_(5)) {
                case 0 -> "horizontal_slash";
                case 1 -> "overhead_cut";
                case 2 -> "thrust";
                case 3 -> "combo_slash_1";
                default -> "combo_slash_2";
            };
            this.triggerAnim("main", anim);
            this.playAttackSound(server, this.m_20182_());
            if (target instanceof LivingEntity living) {
                living.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 30, 0, false, true, true));
            }
        }
        return hit;
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // With a 16% chance on each incoming hit, while m_5776_() is false and the source lacks
        // the f_276146_ tag, the samurai blocks and takes 60% of the amount. For example, 20
        // becomes 12.
        if (!this.m_9236_().m_5776_() && this.f_19796_.m_188501_() < 0.16F && !source.m_269533_(DamageTypeTags.f_276146_)) {
            this.triggerAnim("main", "block");
            this.m_5496_(SoundEvents.f_12346_, 0.9F, 1.2F);
            amount *= 0.60F;
        }
        return super.m_6469_(source, amount);
    }

    @Override
    public void m_6667_(DamageSource source) {
        // The death animation is only triggered where m_5776_() is false, before the superclass
        // handles the death.
        if (!this.m_9236_().m_5776_()) {
            this.triggerAnim("main", "death");
        }
        super.m_6667_(source);
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128379_(SPAWN_SOUND_PLAYED_TAG, this.spawnSoundPlayed);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        // Entities saved before the tag existed count as having already played the spawn sound.
        boolean legacySavedEntity = !tag.m_128441_(SPAWN_SOUND_PLAYED_TAG) && tag.m_128403_("UUID");
        super.m_7378_(tag);
        this.spawnSoundPlayed = tag.m_128441_(SPAWN_SOUND_PLAYED_TAG) ? tag.m_128471_(SPAWN_SOUND_PLAYED_TAG) : legacySavedEntity;
    }

    @Override
    protected void m_7355_(BlockPos pos, BlockState state) {
        // Pitch varies between 0.95 and 1.05 per step.
        this.m_5496_(ModSounds.SAMURAI_STEP.get(), 0.42F, 0.95F + this.f_19796_.m_188501_() * 0.10F);
    }

    @Override
    public boolean m_6779_(LivingEntity target) {
        // Targeting needs both the servant or alignment rule and the superclass check, so either
        // one can veto a target.
        if (NecromancyServantData.isServantCombatant(this)) {
            return NecromancyRitualManager.canServantAdoptTarget(this, target) && super.m_6779_(target);
        }
        return MobAlignment.canTarget(this, target) && super.m_6779_(target);
    }

    @Override
    public boolean m_7307_(Entity entity) {
        // The ally check is an OR: the servant or permanent-alliance rule can add allies on top of
        // the superclass, but never remove the ones the superclass reports.
        if (NecromancyServantData.isServantCombatant(this)) {
            return NecromancyServantData.isNecromancyAlly(this, entity) || super.m_7307_(entity);
        }
        return entity instanceof LivingEntity living && MobAlignment.arePermanentAllies(this, living) || super.m_7307_(entity);
    }

    @Override
    public MobType m_6336_() {
        return MobType.f_21641_;
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // One controller with a 3-tick transition. Each key registered here matches a string
        // passed to triggerAnim elsewhere in the class, and looping movement falls back to
        // mainAnimation.
        controllers.add(new AnimationController<>(this, "main", 3, this::mainAnimation)
                .triggerableAnim("horizontal_slash", HORIZONTAL_SLASH)
                .triggerableAnim("overhead_cut", OVERHEAD_CUT)
                .triggerableAnim("thrust", THRUST)
                .triggerableAnim("block", BLOCK)
                .triggerableAnim("dash_lunge", DASH_LUNGE)
                .triggerableAnim("death", DEATH)
                .triggerableAnim("combo_slash_1", COMBO_SLASH_1)
                .triggerableAnim("combo_slash_2", COMBO_SLASH_2)
                .triggerableAnim("combo_rising_slash", COMBO_RISING_SLASH)
                .triggerableAnim("combo_finisher_overhead", COMBO_FINISHER_OVERHEAD)
                .triggerableAnim("combo_finisher_thrust", COMBO_FINISHER_THRUST)
                .triggerableAnim("spinning_slash", SPINNING_SLASH)
                .triggerableAnim("combo_three_hit", COMBO_THREE_HIT)
                .triggerableAnim("draw_cut", DRAW_CUT)
                .triggerableAnim("combo_five_hit", COMBO_FIVE_HIT));
    }

    private PlayState mainAnimation(AnimationState<SamuraiEntity> state) {
        LivingEntity target = this.m_5448_();
        if (state.isMoving()) {
            // Running is chosen only while moving with a target more than 7 blocks away (49 is 7
            // squared). Otherwise the samurai walks when moving and idles when not.
            return state.setAndContinue(target != null && this.m_20280_(target) > 49.0D ? RUN : WALK);
        }
        return state.setAndContinue(IDLE);
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.cache;
    }

    @Override
    public String getGeoAssetName() {
        return "samurai";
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
        return null;
    }

    @Override
    protected SoundEvent m_7975_(DamageSource source) {
        return ModSounds.SAMURAI_HURT.get();
    }

    @Override
    protected SoundEvent m_5592_() {
        return ModSounds.SAMURAI_DEATH.get();
    }

    @Override
    public void m_6457_(ServerPlayer player) {
        super.m_6457_(player);
        // Each player passed to this callback is added to bossEvent, and m_6452_ releases it
        // again.
        this.bossEvent.m_6543_(player);
    }

    @Override
    public void m_6452_(ServerPlayer player) {
        super.m_6452_(player);
        this.bossEvent.m_6539_(player);
    }
}
