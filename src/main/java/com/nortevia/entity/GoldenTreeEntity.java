/*
 * Drives a slow boss monster whose server tick counts down ability cooldowns, picks at most one
 * ability per tick against its current target, and resolves each ability later as a delayed area
 * impact, a lingering damage strip or a sweeping beam. Each cast records positions at cast time,
 * sends a GoldenTreeAbilityS2CPacket to nearby clients, and may attach a BlockScanJob that walks
 * the affected volume column by column. Scans feed two insertion-ordered position sets, which are
 * drained by setting each position to the default state of Blocks.f_50016_. Scanning and breaking
 * obey per-tree limits and a per-level budget that every instance in the same level shares through
 * a static map, refilled whenever the level's game time changes. Animations run through one
 * GeckoLib controller named main, and a ServerBossEvent mirrors health.
 */
package com.nortevia.entity;

import com.nortevia.network.IModeNetworking;
import com.nortevia.network.packet.GoldenTreeAbilityS2CPacket;
import com.nortevia.registry.ModSounds;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.Heightmap;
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

public class GoldenTreeEntity extends Monster implements GeoEntity, IModeGeoEntity {
    /**
     * These RawAnimation constants are handed to the main controller in registerControllers. IDLE
     * loops as the default state, while the other three play once each time triggerAnim names
     * them.
     */
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.imode.golden_tree.idle");
    private static final RawAnimation ATTACK = RawAnimation.begin().thenPlay("animation.golden_tree.attack");
    private static final RawAnimation AWAKEN = RawAnimation.begin().thenPlay("animation.golden_tree.awaken");
    private static final RawAnimation PULSE = RawAnimation.begin().thenPlay("animation.golden_tree.golden_pulse");
    /**
     * Compared against f_19797_ in m_8024_. With the value 1, the awaken animation and spawn sound
     * fire on the first tick where that counter has reached 1, and the awakened flag stops them
     * from repeating.
     */
    private static final int AWAKEN_TRIGGER_TICK = 1;
    /**
     * Cooldowns and delays are counted in ticks and decremented once per m_8024_ call. 20 * 60
     * gives 1200 ticks between seeds, 33 * 20 gives 660 for pollen and 45 * 20 gives 900 for the
     * solar prism.
     */
    private static final int GOLDEN_TREE_SEED_COOLDOWN = 20 * 60;
    /**
     * Impact delays count down in tickPendingImpacts. A seed started now lands on the 142nd
     * following tick, at the target position recorded when it was cast.
     */
    private static final int GOLDEN_TREE_SEED_IMPACT_DELAY = 142;
    /**
     * RANGE constants decide whether an ability may start, compared as squared distances in
     * runAbilityAi. RADIUS, LENGTH and WIDTH constants shape the area hit when the ability lands.
     */
    private static final double GOLDEN_TREE_SEED_RANGE = 96.0D;
    private static final double GOLDEN_TREE_SEED_RADIUS = 46.0D;
    private static final float GOLDEN_TREE_SEED_DAMAGE = 24.0F;
    private static final int GOLDEN_TREE_CLEAVE_COOLDOWN = 180;
    private static final int GOLDEN_TREE_CLEAVE_IMPACT_DELAY = 45;
    private static final double GOLDEN_TREE_CLEAVE_RANGE = 42.0D;
    private static final double GOLDEN_TREE_CLEAVE_LENGTH = 34.0D;
    private static final double GOLDEN_TREE_CLEAVE_WIDTH = 8.0D;
    private static final float GOLDEN_TREE_CLEAVE_DAMAGE = 13.0F;
    /**
     * A lingering cleave zone lives 80 ticks and deals 3 damage every 10 ticks. Traced through
     * tickActiveCleaveZones, that gives eight damage pulses per zone.
     */
    private static final int GOLDEN_TREE_CLEAVE_DOT_DURATION = 80;
    private static final int GOLDEN_TREE_CLEAVE_DOT_INTERVAL = 10;
    private static final float GOLDEN_TREE_CLEAVE_DOT_DAMAGE = 3.0F;
    private static final int GOLDEN_TREE_ACCORD_COOLDOWN = 78;
    private static final int GOLDEN_TREE_ACCORD_IMPACT_DELAY = 88;
    private static final double GOLDEN_TREE_ACCORD_RANGE = 96.0D;
    private static final double GOLDEN_TREE_ACCORD_RADIUS = 10.0D;
    private static final float GOLDEN_TREE_ACCORD_DAMAGE = 8.0F;
    private static final int GOLDEN_TREE_POLLEN_COOLDOWN = 33 * 20;
    private static final int GOLDEN_TREE_POLLEN_IMPACT_DELAY = 135;
    private static final double GOLDEN_TREE_POLLEN_RANGE = 82.0D;
    private static final double GOLDEN_TREE_POLLEN_RADIUS = 13.0D;
    private static final float GOLDEN_TREE_POLLEN_DAMAGE = 6.0F;
    private static final int GOLDEN_TREE_SOLAR_PRISM_COOLDOWN = 45 * 20;
    /**
     * Prism timing: 40 charge ticks with no effect, then a 120-tick sweep that applies damage
     * every 4 ticks. Anything that stays in the beam takes 30 pulses of 5 damage.
     */
    private static final int GOLDEN_TREE_SOLAR_PRISM_CHARGE = 40;
    private static final int GOLDEN_TREE_SOLAR_PRISM_SWEEP = 120;
    private static final int GOLDEN_TREE_SOLAR_PRISM_DAMAGE_INTERVAL = 4;
    /**
     * Shared gap between special abilities. After cleave, seed, solar prism or pollen starts, none
     * of those four can start again for 200 ticks. Accord does not read this counter.
     */
    private static final int GOLDEN_TREE_SPECIAL_ABILITY_INTERVAL = 10 * 20;
    private static final int GOLDEN_TREE_MELEE_COOLDOWN = 30;
    private static final double GOLDEN_TREE_MELEE_RANGE = 8.0D;
    private static final double GOLDEN_TREE_SOLAR_PRISM_RANGE = 132.0D;
    private static final double GOLDEN_TREE_SOLAR_PRISM_LENGTH = 132.0D;
    private static final double GOLDEN_TREE_SOLAR_PRISM_HALF_WIDTH = 6.0D;
    private static final float GOLDEN_TREE_SOLAR_PRISM_DAMAGE = 5.0F;
    /**
     * Block clearing uses smaller radii than damage. Seed hurts living entities up to 46 blocks
     * away horizontally but scans blocks only within 18. Accord uses 10 against 6.
     */
    private static final double GOLDEN_TREE_SEED_BLOCK_RADIUS = 18.0D;
    private static final double GOLDEN_TREE_ACCORD_BLOCK_RADIUS = 6.0D;
    // Notify clients and suppress drops when breaking blocks
    private static final int GOLDEN_TREE_BLOCK_BREAK_FLAGS = 34;
    /**
     * Each per-tree limit is half of the matching per-level limit. Two trees acting in the same
     * tick can use up a level's scan or break budget, and a third then gets nothing until the game
     * time changes.
     */
    private static final int GOLDEN_TREE_BLOCK_BREAKS_PER_TREE_TICK = 256;
    private static final int GOLDEN_TREE_BLOCK_SCAN_WORK_PER_TREE_TICK = 8192;
    private static final int GOLDEN_TREE_BLOCK_BREAKS_PER_WORLD_TICK = 512;
    private static final int GOLDEN_TREE_BLOCK_SCAN_WORK_PER_WORLD_TICK = 16384;
    /**
     * Wall-clock caps measured with System.nanoTime around the drain loops: 2,500,000 ns is 2.5 ms
     * per tree per tick, and 5,000,000 ns is 5 ms per level per tick.
     */
    private static final long GOLDEN_TREE_BLOCK_BREAK_NANOS_PER_TREE_TICK = 2_500_000L;
    private static final long GOLDEN_TREE_BLOCK_BREAK_NANOS_PER_WORLD_TICK = 5_000_000L;
    /**
     * Upper bound on the combined size of both destruction queues. Scanning pauses while the bound
     * is reached, so a large scan resumes only after breaking has drained positions.
     */
    private static final int GOLDEN_TREE_BLOCK_QUEUE_CAPACITY = 32_768;
    /**
     * Used both as the movement attribute value in createAttributes and as the target horizontal
     * speed that moveSlowlyTowardTarget blends into velocity.
     */
    private static final double GOLDEN_TREE_WALK_SPEED_BLOCKS_PER_TICK = 0.025D;
    // Work budget shared by all golden trees in the same level, reset every game tick
    private static final WeakHashMap<ServerLevel, GoldenTreeWorldBudget> WORLD_WORK_BUDGETS = new WeakHashMap<>();
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Progress is rewritten every tick in m_8024_ from the ratio of m_21223_ to m_21233_. Players
     * join and leave the bar through m_6457_ and m_6452_.
     */
    private final ServerBossEvent bossEvent = new ServerBossEvent(m_5446_(), BossEvent.BossBarColor.YELLOW, BossEvent.BossBarOverlay.PROGRESS);
    /**
     * Holds delayed seed, cleave, accord and pollen impacts. An entry stays after it has fired
     * until its block scan reports complete, because tickPendingBlockScans reads scans from this
     * list.
     */
    private final List<PendingImpact> pendingImpacts = new ArrayList<>();
    private final List<ActiveCleaveZone> activeCleaveZones = new ArrayList<>();
    /**
     * Holds prism beams from the start of their charge until both the sweep has ended and every
     * block scan they collected has finished.
     */
    private final List<ActiveSolarPrismBeam> activeSolarPrisms = new ArrayList<>();
    /**
     * LinkedHashSet drops duplicates within each set and drains in insertion order. The scanners
     * also skip positions already held by the other set. The prism set is drained first on every
     * call to tickQueuedBlockDestruction.
     */
    private final Set<BlockPos> queuedSolarPrismDestruction = new LinkedHashSet<>();
    private final Set<BlockPos> queuedBlockDestruction = new LinkedHashSet<>();
    /**
     * Gates only the pulse animation and sound at the end of m_8024_. Unlike the other counters,
     * it is decremented there and not in tickAbilityCooldowns.
     */
    private int pulseCooldown;
    private int meleeCooldown;
    /**
     * Minimum gap after an ability choice before runAbilityAi considers another. m_6469_ resets it
     * to 0 when a valid attacker lands damage.
     */
    private int attackDecisionCooldown;
    private int seedCooldown;
    private int cleaveCooldown;
    private int accordCooldown;
    private int pollenCooldown;
    private int solarPrismCooldown;
    private int specialAbilityInterval;
    /**
     * Set once on the first qualifying tick and not written anywhere else in this class, so the
     * awaken animation plays once per instance.
     */
    private boolean awakened;

    public GoldenTreeEntity(EntityType<? extends GoldenTreeEntity> type, Level level) {
        super(type, level);
        this.f_21364_ = 140;
        this.m_274367_(2.5F);
        this.m_21530_();
    }

    /**
     * Builds on Monster.m_33035_ with seven attribute values. The movement attribute reuses
     * GOLDEN_TREE_WALK_SPEED_BLOCKS_PER_TICK, so the attribute and the manual steering agree.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 380.0D)
                .m_22268_(Attributes.f_22281_, 11.0D)
                .m_22268_(Attributes.f_22279_, GOLDEN_TREE_WALK_SPEED_BLOCKS_PER_TICK)
                .m_22268_(Attributes.f_22284_, 20.0D)
                .m_22268_(Attributes.f_22285_, 10.0D)
                .m_22268_(Attributes.f_22278_, 1.0D)
                .m_22268_(Attributes.f_22277_, 140.0D);
    }

    /**
     * Three goals go on f_21345_ and two on f_21346_. The target they settle on is what
     * runAbilityAi and moveSlowlyTowardTarget read through m_5448_.
     */
    protected void m_8099_() {
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        this.f_21345_.m_25352_(6, new LookAtPlayerGoal(this, Player.class, 48.0F));
        this.f_21345_.m_25352_(7, new RandomLookAroundGoal(this));
        this.f_21346_.m_25352_(1, new HurtByTargetGoal(this));
        this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    /**
     * Order matters each tick: cooldowns drop before anything reads them, and running effects
     * advance before runAbilityAi can start new ones. An impact that fires in tickPendingImpacts
     * is marked applied before tickPendingBlockScans runs, so its block scan starts in the same
     * tick.
     */
    protected void m_8024_() {
        super.m_8024_();
        // Health over maximum health gives the bar fraction. For example, 190 of 380 shows half
        // full.
        this.bossEvent.m_142711_(this.m_21223_() / this.m_21233_());

        if (!this.awakened && this.f_19797_ >= AWAKEN_TRIGGER_TICK) {
            this.awakened = true;
            this.triggerAnim("main", "awaken");
            this.m_5496_(ModSounds.GOLDEN_TREE_SPAWN.get(), 6.0F, 1.0F);
        }

        // Decrementing before the ability checks means a melee cooldown of 30 set on tick t
        // reaches 0 on tick t + 30. Melee can therefore repeat at most every 30 ticks.
        this.tickAbilityCooldowns();
        // Abilities, block work and steering run only when the level is a ServerLevel. The awaken
        // and pulse blocks around them run on any side.
        if (this.m_9236_() instanceof ServerLevel server) {
            this.tickPendingImpacts(server);
            this.tickActiveCleaveZones(server);
            this.tickActiveSolarPrisms(server);
            this.tickPendingBlockScans(server);
            this.tickQueuedBlockDestruction(server);
            this.runAbilityAi(server);
            this.moveSlowlyTowardTarget();
        }

        // This early return skips only the pulse check below, since every other step of the tick
        // has already run.
        if (this.pulseCooldown > 0) {
            this.pulseCooldown--;
            return;
        }

        // 38.0D * 38.0D is 1444, so a target within 38 blocks triggers the pulse animation and
        // sound. Another 180 ticks must then pass before the next pulse.
        if (this.m_5448_() != null && this.m_20280_(this.m_5448_()) < 38.0D * 38.0D) {
            this.triggerAnim("main", "pulse");
            this.m_5496_(ModSounds.GOLDEN_TREE_GOLDEN_PULSE.get(), 3.0F, 1.0F);
            this.pulseCooldown = 180;
        }
    }

    private void tickAbilityCooldowns() {
        if (this.meleeCooldown > 0) {
            this.meleeCooldown--;
        }

        if (this.attackDecisionCooldown > 0) {
            this.attackDecisionCooldown--;
        }

        if (this.seedCooldown > 0) {
            this.seedCooldown--;
        }

        if (this.cleaveCooldown > 0) {
            this.cleaveCooldown--;
        }

        if (this.accordCooldown > 0) {
            this.accordCooldown--;
        }

        if (this.pollenCooldown > 0) {
            this.pollenCooldown--;
        }

        if (this.solarPrismCooldown > 0) {
            this.solarPrismCooldown--;
        }

        if (this.specialAbilityInterval > 0) {
            this.specialAbilityInterval--;
        }
    }

    /**
     * Picks at most one ability per call, in fixed priority: cleave, seed, solar prism, pollen,
     * then accord. For example, a target 50 blocks away fails the cleave test (2500 > 1764) and
     * gets the seed if both its cooldown and the shared interval allow.
     */
    private void runAbilityAi(ServerLevel server) {
        LivingEntity target = this.m_5448_();
        if (target == null || !target.m_6084_()) {
            return;
        }

        double distanceSqr = this.m_20280_(target);
        // Melee is checked before the attackDecisionCooldown gate. A target within 8 blocks is
        // therefore struck every 30 ticks even while a long ability-choice cooldown runs.
        if (this.meleeCooldown <= 0 && distanceSqr <= GOLDEN_TREE_MELEE_RANGE * GOLDEN_TREE_MELEE_RANGE) {
            this.m_7327_(target);
            this.meleeCooldown = GOLDEN_TREE_MELEE_COOLDOWN;
        }

        if (this.attackDecisionCooldown > 0) {
            return;
        }

        // Special abilities share a global interval; accord is the fallback attack
        boolean specialReady = this.specialAbilityInterval <= 0;
        // Each special branch sets three counters: attackDecisionCooldown for the next choice, its
        // own cooldown, and the shared interval. The accord branch sets no shared interval and is
        // gated by the seed range of 96 blocks.
        if (specialReady && this.cleaveCooldown <= 0 && distanceSqr <= GOLDEN_TREE_CLEAVE_RANGE * GOLDEN_TREE_CLEAVE_RANGE) {
            this.startGoldenTreeCleave(server, target);
            this.attackDecisionCooldown = 38;
            this.cleaveCooldown = GOLDEN_TREE_CLEAVE_COOLDOWN;
            this.specialAbilityInterval = GOLDEN_TREE_SPECIAL_ABILITY_INTERVAL;
        } else if (specialReady && this.seedCooldown <= 0 && distanceSqr <= GOLDEN_TREE_SEED_RANGE * GOLDEN_TREE_SEED_RANGE) {
            this.startGoldenTreeSeed(server, target);
            // Seed blocks further choices for 150 ticks, which covers its 142-tick impact delay.
            this.attackDecisionCooldown = 150;
            this.seedCooldown = GOLDEN_TREE_SEED_COOLDOWN;
            this.specialAbilityInterval = GOLDEN_TREE_SPECIAL_ABILITY_INTERVAL;
        } else if (specialReady && this.solarPrismCooldown <= 0 && distanceSqr <= GOLDEN_TREE_SOLAR_PRISM_RANGE * GOLDEN_TREE_SOLAR_PRISM_RANGE) {
            this.startGoldenTreeSolarPrism(server, target);
            // The 130-tick choice gap covers the prism's 40 charge ticks plus most of its 120-tick
            // sweep.
            this.attackDecisionCooldown = 130;
            this.solarPrismCooldown = GOLDEN_TREE_SOLAR_PRISM_COOLDOWN;
            this.specialAbilityInterval = GOLDEN_TREE_SPECIAL_ABILITY_INTERVAL;
        } else if (specialReady && this.pollenCooldown <= 0 && distanceSqr <= GOLDEN_TREE_POLLEN_RANGE * GOLDEN_TREE_POLLEN_RANGE) {
            this.startGoldenTreePollen(server, target);
            this.attackDecisionCooldown = 105;
            this.pollenCooldown = GOLDEN_TREE_POLLEN_COOLDOWN;
            this.specialAbilityInterval = GOLDEN_TREE_SPECIAL_ABILITY_INTERVAL;
        } else if (this.accordCooldown <= 0 && distanceSqr <= GOLDEN_TREE_SEED_RANGE * GOLDEN_TREE_SEED_RANGE) {
            this.startGoldenTreeAccord(server, target);
            this.attackDecisionCooldown = 42;
            this.accordCooldown = GOLDEN_TREE_ACCORD_COOLDOWN;
        }
    }

    /**
     * Steers by writing velocity directly. It stops inside 7 blocks (squared 49), returns while
     * m_21525_ is true, and applies horizontal steering only while m_20096_ is true.
     */
    private void moveSlowlyTowardTarget() {
        LivingEntity target = this.m_5448_();
        if (target == null || !target.m_6084_() || this.m_21525_()) {
            return;
        }

        double distanceSqr = this.m_20280_(target);
        if (distanceSqr < 7.0D * 7.0D) {
            return;
        }

        Vec3 toTarget = target.m_20182_().m_82546_(this.m_20182_());
        Vec3 horizontal = new Vec3(toTarget.f_82479_, 0.0D, toTarget.f_82481_);
        // A target almost straight above or below gives a near-zero horizontal vector that cannot
        // be normalised, so steering is skipped. The f_19862_ and m_20096_ check is repeated here
        // so the m_24901_ call still happens on this path.
        if (horizontal.m_82556_() <= 0.001D || !this.m_20096_()) {
            if (this.f_19862_ && this.m_20096_()) {
                this.m_21569_().m_24901_();
            }
            return;
        }

        Vec3 direction = horizontal.m_82541_();
        Vec3 current = this.m_20184_();
        double desiredX = direction.f_82479_ * GOLDEN_TREE_WALK_SPEED_BLOCKS_PER_TICK;
        double desiredZ = direction.f_82481_ * GOLDEN_TREE_WALK_SPEED_BLOCKS_PER_TICK;
        // Blends 60% of the current horizontal velocity with 40% of the desired one. Starting from
        // rest with nothing else changing velocity, x speed goes 0.01, then 0.016, then 0.0196,
        // approaching 0.025. The vertical component is kept unchanged.
        this.m_20334_(current.f_82479_ * 0.60D + desiredX * 0.40D, current.f_82480_, current.f_82481_ * 0.60D + desiredZ * 0.40D);
        this.f_19812_ = true;

        if (this.f_19862_ && this.m_20096_()) {
            this.m_21569_().m_24901_();
        }
    }

    /**
     * Records the target position now and a point 18 blocks above the tree as the visual source.
     * Damage lands on the recorded point after 142 ticks wherever the target has moved. The block
     * scan is built here but walked only after the impact fires.
     */
    private void startGoldenTreeSeed(ServerLevel server, LivingEntity target) {
        this.triggerAnim("main", "pulse");

        Vec3 impact = target.m_20182_();
        Vec3 bossPos = this.m_20182_().m_82520_(0.0D, 18.0D, 0.0D);
        // Cylinder of radius 18, spanning from 5 blocks below to 18 blocks above the impact
        // height.
        BlockScanJob blockScan = this.createCylinderBlockScan(server, impact, GOLDEN_TREE_SEED_BLOCK_RADIUS, 5, 18);
        this.pendingImpacts.add(new PendingImpact(PendingImpact.Kind.SEED, bossPos, impact, GOLDEN_TREE_SEED_IMPACT_DELAY, blockScan));
        IModeNetworking.sendToAllNear(server, BlockPos.m_274446_(impact), 126.0D,
                new GoldenTreeAbilityS2CPacket(GoldenTreeAbilityS2CPacket.Type.SEED, bossPos, impact));
    }

    /**
     * Builds a flat 34-block segment that starts 3 blocks from the tree toward the target. With
     * the tree at (0,64,0) and the target at (20,64,0), the segment runs from (3,64,0) to
     * (37,64,0), past the target.
     */
    private void startGoldenTreeCleave(ServerLevel server, LivingEntity target) {
        this.triggerAnim("main", "attack");

        Vec3 bossPos = this.m_20182_();
        Vec3 targetPos = target.m_20182_();
        Vec3 direction = flatDirectionToward(bossPos, targetPos);
        Vec3 cleaveStart = bossPos.m_82549_(direction.m_82490_(3.0D));
        Vec3 cleaveEnd = cleaveStart.m_82549_(direction.m_82490_(GOLDEN_TREE_CLEAVE_LENGTH));
        // The block scan follows the damage shape: columns within 8 blocks of the segment in XZ,
        // from 2 below to 7 above the segment's height.
        BlockScanJob blockScan = this.createSegmentBlockScan(server, cleaveStart, cleaveEnd, GOLDEN_TREE_CLEAVE_WIDTH, 2, 7);

        this.pendingImpacts.add(new PendingImpact(PendingImpact.Kind.CLEAVE, cleaveStart, cleaveEnd, GOLDEN_TREE_CLEAVE_IMPACT_DELAY, blockScan));
        IModeNetworking.sendToAllNear(server, this.m_20183_(), 98.0D,
                new GoldenTreeAbilityS2CPacket(GoldenTreeAbilityS2CPacket.Type.CLEAVE, bossPos, targetPos));
        server.m_5594_(null, this.m_20183_(), ModSounds.GOLDEN_TREE_CLEAVE.get(), this.m_5720_(), 3.0F, 1.0F);
    }

    /**
     * Accord uses a point 20 blocks above the tree only as the packet's source. The damage and the
     * 6-block-radius block scan center on the target's position at cast time.
     */
    private void startGoldenTreeAccord(ServerLevel server, LivingEntity target) {
        this.triggerAnim("main", "attack");

        Vec3 bossPos = this.m_20182_().m_82520_(0.0D, 20.0D, 0.0D);
        Vec3 targetPos = target.m_20182_();
        BlockScanJob blockScan = this.createCylinderBlockScan(server, targetPos, GOLDEN_TREE_ACCORD_BLOCK_RADIUS, 2, 6);

        this.pendingImpacts.add(new PendingImpact(PendingImpact.Kind.ACCORD, bossPos, targetPos, GOLDEN_TREE_ACCORD_IMPACT_DELAY, blockScan));
        IModeNetworking.sendToAllNear(server, BlockPos.m_274446_(targetPos), 152.0D,
                new GoldenTreeAbilityS2CPacket(GoldenTreeAbilityS2CPacket.Type.ACCORD, bossPos, targetPos));
    }

    /**
     * Pollen passes a null block scan, so scanComplete is true and tickPendingImpacts removes the
     * entry on the same tick it fires.
     */
    private void startGoldenTreePollen(ServerLevel server, LivingEntity target) {
        this.triggerAnim("main", "pulse");

        Vec3 bossPos = this.m_20182_().m_82520_(0.0D, 15.0D, 0.0D);
        Vec3 targetPos = target.m_20182_();
        this.pendingImpacts.add(new PendingImpact(PendingImpact.Kind.POLLEN, bossPos, targetPos, GOLDEN_TREE_POLLEN_IMPACT_DELAY, null));
        IModeNetworking.sendToAllNear(server, BlockPos.m_274446_(targetPos), 130.0D,
                new GoldenTreeAbilityS2CPacket(GoldenTreeAbilityS2CPacket.Type.POLLEN, bossPos, targetPos));
        server.m_5594_(null, BlockPos.m_274446_(targetPos), ModSounds.GOLDEN_TREE_POLLEN.get(), this.m_5720_(), 5.2F, 1.0F);
    }

    /**
     * Does not use pendingImpacts: the beam object holds its own charge and sweep counters and
     * gathers block scans as the sweep advances. Both positions are fixed at cast, so the beam
     * pivots around where the tree stood then.
     */
    private void startGoldenTreeSolarPrism(ServerLevel server, LivingEntity target) {
        this.triggerAnim("main", "pulse");

        Vec3 bossPos = this.m_20182_();
        Vec3 targetPos = target.m_20182_();
        this.activeSolarPrisms.add(new ActiveSolarPrismBeam(bossPos, targetPos, GOLDEN_TREE_SOLAR_PRISM_CHARGE, GOLDEN_TREE_SOLAR_PRISM_SWEEP));
        IModeNetworking.sendToAllNear(server, BlockPos.m_274446_(targetPos), 204.0D,
                new GoldenTreeAbilityS2CPacket(GoldenTreeAbilityS2CPacket.Type.SOLAR_PRISM, bossPos, targetPos));
        server.m_5594_(null, this.m_20183_(), ModSounds.GOLDEN_TREE_SOLAR_PRISM.get(), this.m_5720_(), 8.5F, 1.0F);
    }

    /**
     * Spends at most min(8192, the level's remaining scan work) on block scans, prisms first and
     * then fired impacts. Each used amount comes off both the local allowance and the shared level
     * budget, so later trees in the same tick see less.
     */
    private void tickPendingBlockScans(ServerLevel server) {
        // While both queues together hold 32,768 positions, no scanning happens. Scans resume on a
        // later tick once breaking has drained positions.
        if (this.queuedDestructionCount() >= GOLDEN_TREE_BLOCK_QUEUE_CAPACITY) {
            return;
        }

        GoldenTreeWorldBudget worldBudget = worldBudget(server);
        int remainingWork = Math.min(GOLDEN_TREE_BLOCK_SCAN_WORK_PER_TREE_TICK, worldBudget.scanWorkRemaining);
        if (remainingWork <= 0) {
            return;
        }

        int capacity = GOLDEN_TREE_BLOCK_QUEUE_CAPACITY;
        for (ActiveSolarPrismBeam prism : this.activeSolarPrisms) {
            if (remainingWork <= 0 || this.queuedDestructionCount() >= capacity) {
                break;
            }

            // Argument order decides the receiving queue. Prism scans add to the prism queue and
            // skip positions already in the general queue; impact scans below do the reverse.
            int used = prism.scanBlocks(server, remainingWork, this.queuedSolarPrismDestruction, this.queuedBlockDestruction, capacity);
            remainingWork -= used;
            worldBudget.scanWorkRemaining -= used;
        }

        for (PendingImpact impact : this.pendingImpacts) {
            if (remainingWork <= 0 || this.queuedDestructionCount() >= capacity) {
                break;
            }

            // Impacts still counting down are skipped, so their blocks are neither read nor queued
            // before the impact lands.
            if (!impact.applied) {
                continue;
            }

            int used = impact.scanBlocks(server, remainingWork, this.queuedBlockDestruction, this.queuedSolarPrismDestruction, capacity);
            remainingWork -= used;
            worldBudget.scanWorkRemaining -= used;
        }
    }

    private int queuedDestructionCount() {
        return this.queuedSolarPrismDestruction.size() + this.queuedBlockDestruction.size();
    }

    /**
     * Counts each impact down and fires its effect when the counter reaches 0. An impact added
     * with delay 45 fires on the 45th call after it was added, and the applied flag stops it from
     * firing twice while its scan finishes.
     */
    private void tickPendingImpacts(ServerLevel server) {
        Iterator<PendingImpact> iterator = this.pendingImpacts.iterator();
        while (iterator.hasNext()) {
            PendingImpact impact = iterator.next();
            if (!impact.applied) {
                impact.ticks--;
                if (impact.ticks > 0) {
                    continue;
                }

                switch (impact.kind) {
                    case SEED -> this.applySeedImpact(server, impact.target);
                    case CLEAVE -> this.applyCleaveImpact(server, impact.source, impact.target);
                    case ACCORD -> this.applyAccordImpact(server, impact.target);
                    case POLLEN -> this.applyPollenImpact(server, impact.target);
                }

                impact.applied = true;
            }

            // Keep the impact around until its block scan has finished
            if (impact.applied && impact.scanComplete()) {
                iterator.remove();
            }
        }
    }

    /**
     * Damages every valid living entity within 46 blocks horizontally of the center and from 10
     * below to 22 above it. Damage falls off with horizontal distance, and the effect ends with
     * two particle bursts at the center.
     */
    private void applySeedImpact(ServerLevel server, Vec3 center) {
        AABB area = new AABB(
                center.f_82479_ - GOLDEN_TREE_SEED_RADIUS,
                center.f_82480_ - 10.0D,
                center.f_82481_ - GOLDEN_TREE_SEED_RADIUS,
                center.f_82479_ + GOLDEN_TREE_SEED_RADIUS,
                center.f_82480_ + 22.0D,
                center.f_82481_ + GOLDEN_TREE_SEED_RADIUS);

        // The box is only a coarse query. The horizontalDistanceSqr test trims it to a vertical
        // cylinder, so box corners up to about 65 blocks away horizontally are excluded.
        for (LivingEntity living : server.m_45976_(LivingEntity.class, area)) {
            if (!this.canGoldenTreeDamage(living) || horizontalDistanceSqr(living.m_20182_(), center) > GOLDEN_TREE_SEED_RADIUS * GOLDEN_TREE_SEED_RADIUS) {
                continue;
            }

            double distance = Math.sqrt(horizontalDistanceSqr(living.m_20182_(), center));
            // Damage is 24 * (1 - 0.45 * d / 46) with d capped at 46. At the center that is 24, at
            // 23 blocks 24 * 0.775 = 18.6, and at the 46-block edge 24 * 0.55 = 13.2.
            float damage = (float) Math.max(10.0D, GOLDEN_TREE_SEED_DAMAGE * (1.0D - 0.45D * Math.min(1.0D, distance / GOLDEN_TREE_SEED_RADIUS)));
            living.m_6469_(server.m_269111_().m_269425_(), damage);

            // Pushes away from the center at horizontal speed 0.035 with 0.01 upward. An entity
            // exactly on the center gets no push, because the offset cannot be normalised.
            Vec3 push = living.m_20182_().m_82546_(center);
            if (push.m_82556_() > 0.001D) {
                Vec3 motion = push.m_82541_().m_82490_(0.035D);
                living.m_5997_(motion.f_82479_, 0.01D, motion.f_82481_);
                living.f_19864_ = true;
            }

            // Two effects follow every seed hit: 100 ticks at amplifier 2 and 80 ticks at
            // amplifier 1.
            living.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 20 * 5, 2, false, true, true));
            living.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 20 * 4, 1, false, true, true));
        }

        server.m_8767_(ParticleTypes.f_123747_, center.f_82479_, center.f_82480_ + 2.0D, center.f_82481_, 3, 2.0D, 1.0D, 2.0D, 0.0D);
        server.m_8767_(ParticleTypes.f_175827_, center.f_82479_, center.f_82480_ + 1.0D, center.f_82481_, 18, 10.12D, 1.3D, 10.12D, 0.04D);
    }

    /**
     * Deals the 13-damage initial hit with stronger effects and a push. It then hands the same
     * segment to a lingering zone, which tickActiveCleaveZones processes starting in this same
     * tick because it runs after tickPendingImpacts.
     */
    private void applyCleaveImpact(ServerLevel server, Vec3 start, Vec3 end) {
        this.damageLivingEntitiesInCleaveZone(server, start, end, GOLDEN_TREE_CLEAVE_WIDTH, GOLDEN_TREE_CLEAVE_DAMAGE, true);
        this.activeCleaveZones.add(new ActiveCleaveZone(start, end, GOLDEN_TREE_CLEAVE_WIDTH, GOLDEN_TREE_CLEAVE_DOT_DURATION));

        server.m_8767_(ParticleTypes.f_123797_, end.f_82479_, end.f_82480_ + 0.5D, end.f_82481_, 8, 2.8D, 0.25D, 2.8D, 0.04D);
        server.m_8767_(ParticleTypes.f_123756_, end.f_82479_, end.f_82480_ + 0.25D, end.f_82481_, 3, 2.0D, 0.12D, 2.0D, 0.01D);
    }

    /**
     * Each zone counts 80 ticks. tickCounter reaches 10 on ticks 10, 20 up to 80, and the hit on
     * tick 80 happens before the zone is removed, so there are eight hits of 3 damage each.
     */
    private void tickActiveCleaveZones(ServerLevel server) {
        Iterator<ActiveCleaveZone> iterator = this.activeCleaveZones.iterator();
        while (iterator.hasNext()) {
            ActiveCleaveZone zone = iterator.next();
            zone.ticksRemaining--;
            zone.tickCounter++;
            if (zone.tickCounter >= GOLDEN_TREE_CLEAVE_DOT_INTERVAL) {
                zone.tickCounter = 0;
                this.damageLivingEntitiesInCleaveZone(server, zone.start, zone.end, zone.width, GOLDEN_TREE_CLEAVE_DOT_DAMAGE, false);

                Vec3 center = zone.start.m_165921_(zone.end, 0.5D);
                server.m_8767_(ParticleTypes.f_175827_, center.f_82479_, center.f_82480_ + 0.25D, center.f_82481_, 3, 6.12D, 0.10D, zone.width * 0.30D, 0.015D);
            }

            if (zone.ticksRemaining <= 0) {
                iterator.remove();
            }
        }
    }

    /**
     * Treats the zone as a capsule in XZ, so anything within width of the segment counts. Height
     * is limited only by the query box, 3 below to 6 above the segment ends. initialHit switches
     * the effect durations (45/35 against 25/20 ticks), the first amplifier (1 against 0) and the
     * push.
     */
    private void damageLivingEntitiesInCleaveZone(ServerLevel server, Vec3 start, Vec3 end, double width, float damage, boolean initialHit) {
        AABB area = new AABB(
                Math.min(start.f_82479_, end.f_82479_) - width,
                Math.min(start.f_82480_, end.f_82480_) - 3.0D,
                Math.min(start.f_82481_, end.f_82481_) - width,
                Math.max(start.f_82479_, end.f_82479_) + width,
                Math.max(start.f_82480_, end.f_82480_) + 6.0D,
                Math.max(start.f_82481_, end.f_82481_) + width);

        for (LivingEntity living : server.m_45976_(LivingEntity.class, area)) {
            if (!this.canGoldenTreeDamage(living) || distanceToSegmentSqrXZ(living.m_20182_(), start, end) > width * width) {
                continue;
            }

            // Unlike the other abilities, damage here is built with m_269333_(this), with the tree
            // passed in.
            living.m_6469_(server.m_269111_().m_269333_(this), damage);
            living.m_7292_(new MobEffectInstance(MobEffects.f_19597_, initialHit ? 45 : 25, initialHit ? 1 : 0, false, true, true));
            living.m_7292_(new MobEffectInstance(MobEffects.f_19613_, initialHit ? 35 : 20, 0, false, true, true));

            if (initialHit) {
                // The push follows the cleave direction, flattened to XZ, at speed 0.025. A
                // segment with near-zero horizontal length gives no push.
                Vec3 direction = end.m_82546_(start);
                direction = new Vec3(direction.f_82479_, 0.0D, direction.f_82481_);
                if (direction.m_82556_() > 0.001D) {
                    Vec3 push = direction.m_82541_().m_82490_(0.025D);
                    living.m_5997_(push.f_82479_, 0.01D, push.f_82481_);
                    living.f_19864_ = true;
                }
            }
        }
    }

    /**
     * Compares with m_82557_ on the positions instead of horizontalDistanceSqr, so height counts
     * toward the 10-block radius. An entity 8 blocks sideways and 5 up scores 64 + 25 = 89 and is
     * hit; one 9 sideways and 5 up scores 106 and is missed.
     */
    private void applyAccordImpact(ServerLevel server, Vec3 center) {
        AABB area = new AABB(
                center.f_82479_ - GOLDEN_TREE_ACCORD_RADIUS,
                center.f_82480_ - 4.0D,
                center.f_82481_ - GOLDEN_TREE_ACCORD_RADIUS,
                center.f_82479_ + GOLDEN_TREE_ACCORD_RADIUS,
                center.f_82480_ + 6.0D,
                center.f_82481_ + GOLDEN_TREE_ACCORD_RADIUS);

        for (LivingEntity living : server.m_45976_(LivingEntity.class, area)) {
            if (!this.canGoldenTreeDamage(living) || living.m_20182_().m_82557_(center) > GOLDEN_TREE_ACCORD_RADIUS * GOLDEN_TREE_ACCORD_RADIUS) {
                continue;
            }

            living.m_6469_(server.m_269111_().m_269425_(), GOLDEN_TREE_ACCORD_DAMAGE);
            living.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 35, 0, false, true, true));
        }

        server.m_8767_(ParticleTypes.f_175827_, center.f_82479_, center.f_82480_ + 0.8D, center.f_82481_, 7, 3.0D, 0.55D, 3.0D, 0.035D);
    }

    /**
     * Hits within 13 blocks horizontally, from 4 below to 8 above the target point, for 6 damage
     * and three effects: two for 120 ticks and one for 80 ticks.
     */
    private void applyPollenImpact(ServerLevel server, Vec3 center) {
        AABB area = new AABB(
                center.f_82479_ - GOLDEN_TREE_POLLEN_RADIUS,
                center.f_82480_ - 4.0D,
                center.f_82481_ - GOLDEN_TREE_POLLEN_RADIUS,
                center.f_82479_ + GOLDEN_TREE_POLLEN_RADIUS,
                center.f_82480_ + 8.0D,
                center.f_82481_ + GOLDEN_TREE_POLLEN_RADIUS);

        for (LivingEntity living : server.m_45976_(LivingEntity.class, area)) {
            if (!this.canGoldenTreeDamage(living) || horizontalDistanceSqr(living.m_20182_(), center) > GOLDEN_TREE_POLLEN_RADIUS * GOLDEN_TREE_POLLEN_RADIUS) {
                continue;
            }

            living.m_6469_(server.m_269111_().m_269425_(), GOLDEN_TREE_POLLEN_DAMAGE);
            living.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 20 * 6, 3, false, true, true));
            living.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 20 * 6, 1, false, true, true));
            living.m_7292_(new MobEffectInstance(MobEffects.f_19614_, 20 * 4, 0, false, true, true));
        }

        server.m_8767_(ParticleTypes.f_175833_, center.f_82479_, center.f_82480_ + 1.2D, center.f_82481_, 10, 4.55D, 1.2D, 4.55D, 0.015D);
    }

    /**
     * A beam spends 40 ticks charging, then 120 ticks sweeping. With blockScanCooldown starting at
     * 0, slices are queued on sweep ticks 1, 6, 11 and so on, since the cooldown of 4 takes four
     * ticks to spend. Extra slices are forced at elapsed 30 and 90, where the sweep turns.
     */
    private void tickActiveSolarPrisms(ServerLevel server) {
        Iterator<ActiveSolarPrismBeam> iterator = this.activeSolarPrisms.iterator();
        while (iterator.hasNext()) {
            ActiveSolarPrismBeam prism = iterator.next();
            if (prism.chargeTicks > 0) {
                prism.chargeTicks--;
                continue;
            }

            if (prism.sweepTicksRemaining > 0) {
                prism.sweepTicksRemaining--;
                prism.tickCounter++;
                // The sine sweep peaks at a quarter and three quarters of its duration
                int sweepElapsed = GOLDEN_TREE_SOLAR_PRISM_SWEEP - prism.sweepTicksRemaining;
                boolean reachedSweepExtreme = sweepElapsed == GOLDEN_TREE_SOLAR_PRISM_SWEEP / 4
                        || sweepElapsed == (GOLDEN_TREE_SOLAR_PRISM_SWEEP * 3) / 4;
                if (prism.blockScanCooldown > 0 && !reachedSweepExtreme) {
                    prism.blockScanCooldown--;
                } else {
                    this.queueLandedSolarPrismSlice(server, prism);
                    prism.blockScanCooldown = GOLDEN_TREE_SOLAR_PRISM_DAMAGE_INTERVAL;
                }

                // tickCounter reaches 4 on sweep ticks 4, 8 up to 120, which gives 30 damage
                // passes.
                if (prism.tickCounter >= GOLDEN_TREE_SOLAR_PRISM_DAMAGE_INTERVAL) {
                    prism.tickCounter = 0;
                    this.damageLivingEntitiesInSolarPrism(server, prism);
                }
            }

            // A finished sweep stays until its queued block scans finish, since
            // tickPendingBlockScans reaches them only through this list.
            if (prism.sweepTicksRemaining <= 0 && prism.scanComplete()) {
                iterator.remove();
            }
        }
    }

    /**
     * The beam runs 132 blocks from 3 blocks above the cast position along the current angle. It
     * hits anything within 6 blocks of that line in XZ and inside the box's height, from 6 below
     * to 8 above the beam origin.
     */
    private void damageLivingEntitiesInSolarPrism(ServerLevel server, ActiveSolarPrismBeam prism) {
        double currentAngle = currentSolarPrismAngle(prism);
        Vec3 start = prism.bossPos.m_82520_(0.0D, 3.0D, 0.0D);
        Vec3 direction = new Vec3(Math.cos(currentAngle), 0.0D, Math.sin(currentAngle));
        Vec3 end = start.m_82549_(direction.m_82490_(GOLDEN_TREE_SOLAR_PRISM_LENGTH));
        double width = GOLDEN_TREE_SOLAR_PRISM_HALF_WIDTH;
        AABB area = new AABB(
                Math.min(start.f_82479_, end.f_82479_) - width,
                start.f_82480_ - width,
                Math.min(start.f_82481_, end.f_82481_) - width,
                Math.max(start.f_82479_, end.f_82479_) + width,
                start.f_82480_ + width + 2.0D,
                Math.max(start.f_82481_, end.f_82481_) + width);

        for (LivingEntity living : server.m_45976_(LivingEntity.class, area)) {
            if (!this.canGoldenTreeDamage(living)
                    || distanceToSegmentSqrXZ(living.m_20182_(), start, end) > GOLDEN_TREE_SOLAR_PRISM_HALF_WIDTH * GOLDEN_TREE_SOLAR_PRISM_HALF_WIDTH) {
                continue;
            }

            living.m_6469_(server.m_269111_().m_269425_(), GOLDEN_TREE_SOLAR_PRISM_DAMAGE);
            living.m_20254_(2);
            living.m_7292_(new MobEffectInstance(MobEffects.f_19610_, 35, 0, false, true, true));
        }

        // Particles sit 45% of the way along the beam, at the beam's height and near the cast
        // position's height.
        Vec3 mid = start.m_165921_(end, 0.45D);
        server.m_8767_(ParticleTypes.f_123747_, mid.f_82479_, mid.f_82480_, mid.f_82481_, 1, 0.0D, 0.0D, 0.0D, 0.0D);
        server.m_8767_(ParticleTypes.f_123755_, mid.f_82479_, prism.bossPos.f_82480_ + 0.2D, mid.f_82481_, 2, 5.0D, 0.15D, 5.0D, 0.02D);
    }

    /**
     * Bounds round outward: a center x of 100.3 with radius 18 gives columns 82 through 119.
     * Height is clamped between server.m_141937_() and server.m_151558_() - 1, and the shape test
     * is made at each column's center (x + 0.5, z + 0.5) inside BlockScanJob.process.
     */
    private BlockScanJob createCylinderBlockScan(ServerLevel server, Vec3 center, double radius, int below, int above) {
        int minX = (int) Math.floor(center.f_82479_ - radius);
        int maxX = (int) Math.ceil(center.f_82479_ + radius);
        int minY = Math.max(server.m_141937_(), (int) Math.floor(center.f_82480_) - below);
        int maxY = Math.min(server.m_151558_() - 1, (int) Math.ceil(center.f_82480_) + above);
        int minZ = (int) Math.floor(center.f_82481_ - radius);
        int maxZ = (int) Math.ceil(center.f_82481_ + radius);
        double radiusSqr = radius * radius;

        return new BlockScanJob(minX, maxX, minY, maxY, minZ, maxZ, (x, z) -> {
            double dx = x - center.f_82479_;
            double dz = z - center.f_82481_;
            return dx * dx + dz * dz <= radiusSqr;
        });
    }

    /**
     * Bounds are the segment's XZ extent padded by width and clamped in height like the cylinder
     * scan. Columns count when their centers lie within width of the segment.
     */
    private BlockScanJob createSegmentBlockScan(ServerLevel server, Vec3 start, Vec3 end, double width, int below, int above) {
        int minX = (int) Math.floor(Math.min(start.f_82479_, end.f_82479_) - width);
        int maxX = (int) Math.ceil(Math.max(start.f_82479_, end.f_82479_) + width);
        int minY = Math.max(server.m_141937_(), (int) Math.floor(Math.min(start.f_82480_, end.f_82480_)) - below);
        int maxY = Math.min(server.m_151558_() - 1, (int) Math.ceil(Math.max(start.f_82480_, end.f_82480_)) + above);
        int minZ = (int) Math.floor(Math.min(start.f_82481_, end.f_82481_) - width);
        int maxZ = (int) Math.ceil(Math.max(start.f_82481_, end.f_82481_) + width);
        double widthSqr = width * width;

        return new BlockScanJob(minX, maxX, minY, maxY, minZ, maxZ,
                (x, z) -> distanceToSegmentSqrXZ(x, z, start.f_82479_, start.f_82481_, end.f_82479_, end.f_82481_) <= widthSqr);
    }

    // Queues only the angular range swept beyond the previous extremes, so each area is scanned once
    private void queueLandedSolarPrismSlice(ServerLevel server, ActiveSolarPrismBeam prism) {
        // Both extremes start at 0, so deltas 0.2 then 0.5 queue slices [0, 0.2] and [0.2, 0.5]. A
        // later 0.3 queues nothing. The first negative delta opens a slice that ends at 0.
        double delta = currentSolarPrismDelta(prism);
        if (delta > prism.maxPositiveSweepDelta + 1.0E-5D) {
            prism.addBlockScan(this.createSolarPrismAngularSliceBlockScan(server, prism, prism.maxPositiveSweepDelta, delta));
            prism.maxPositiveSweepDelta = delta;
        } else if (delta < prism.minNegativeSweepDelta - 1.0E-5D) {
            prism.addBlockScan(this.createSolarPrismAngularSliceBlockScan(server, prism, delta, prism.minNegativeSweepDelta));
            prism.minNegativeSweepDelta = delta;
        }
    }

    /**
     * Builds a scan for the wedge between two sweep offsets. The box is fitted to the arc's
     * endpoints, the origin and any axis directions inside the arc, then padded. The shape test
     * then keeps only columns inside the padded wedge.
     */
    private BlockScanJob createSolarPrismAngularSliceBlockScan(ServerLevel server, ActiveSolarPrismBeam prism, double minDelta, double maxDelta) {
        Vec3 start = prism.bossPos.m_82520_(0.0D, 3.0D, 0.0D);
        double baseAngle = Math.atan2(prism.targetPos.f_82481_ - prism.bossPos.f_82481_, prism.targetPos.f_82479_ - prism.bossPos.f_82479_);
        double minAngle = baseAngle + minDelta;
        double maxAngle = baseAngle + maxDelta;
        double padding = GOLDEN_TREE_SOLAR_PRISM_HALF_WIDTH + 2.5D;
        double maxRadius = GOLDEN_TREE_SOLAR_PRISM_LENGTH + padding;
        double minXValue = start.f_82479_;
        double maxXValue = start.f_82479_;
        double minZValue = start.f_82481_;
        double maxZValue = start.f_82481_;

        // The arc's extremes in X and Z come from the beam tips at both end angles, from the
        // origin, and from the axis directions handled below.
        double[] endpointAngles = new double[] {minAngle, maxAngle};
        for (double angle : endpointAngles) {
            double x = start.f_82479_ + Math.cos(angle) * GOLDEN_TREE_SOLAR_PRISM_LENGTH;
            double z = start.f_82481_ + Math.sin(angle) * GOLDEN_TREE_SOLAR_PRISM_LENGTH;
            minXValue = Math.min(minXValue, x);
            maxXValue = Math.max(maxXValue, x);
            minZValue = Math.min(minZValue, z);
            maxZValue = Math.max(maxZValue, z);
        }

        // Include any axis-aligned directions inside the arc, where the bounds reach their extremes
        double quarterTurn = Math.PI / 2.0D;
        // Example: minAngle -0.3 and maxAngle 1.7 give firstCardinal ceil(-0.19) = 0 and
        // lastCardinal floor(1.08) = 1. The tips at angles 0 and π/2 are then added, since the arc
        // bulges past both endpoints there.
        int firstCardinal = (int) Math.ceil(minAngle / quarterTurn);
        int lastCardinal = (int) Math.floor(maxAngle / quarterTurn);
        for (int cardinal = firstCardinal; cardinal <= lastCardinal; cardinal++) {
            double angle = cardinal * quarterTurn;
            double x = start.f_82479_ + Math.cos(angle) * GOLDEN_TREE_SOLAR_PRISM_LENGTH;
            double z = start.f_82481_ + Math.sin(angle) * GOLDEN_TREE_SOLAR_PRISM_LENGTH;
            minXValue = Math.min(minXValue, x);
            maxXValue = Math.max(maxXValue, x);
            minZValue = Math.min(minZValue, z);
            maxZValue = Math.max(maxZValue, z);
        }

        // padding is 6 + 2.5 = 8.5 blocks, covering the beam's half-width plus a margin. The
        // height span runs 4 below to 9 above the beam origin.
        int minX = (int) Math.floor(minXValue - padding);
        int maxX = (int) Math.ceil(maxXValue + padding);
        int minY = Math.max(server.m_141937_(), (int) Math.floor(start.f_82480_) - 4);
        int maxY = Math.min(server.m_151558_() - 1, (int) Math.ceil(start.f_82480_) + 9);
        int minZ = (int) Math.floor(minZValue - padding);
        int maxZ = (int) Math.ceil(maxZValue + padding);

        // Accepts a column within 140.5 blocks (132 + 8.5) of the origin whose angle from the base
        // direction lies inside the slice, widened by angularPadding.
        return new BlockScanJob(minX, maxX, minY, maxY, minZ, maxZ, (x, z) -> {
            double dx = x - start.f_82479_;
            double dz = z - start.f_82481_;
            double radiusSqr = dx * dx + dz * dz;
            if (radiusSqr > maxRadius * maxRadius) {
                return false;
            }

            // The area around the origin is only scanned by the first slice
            if (radiusSqr <= padding * padding) {
                // Within 8.5 blocks (squared 72.25) only a slice starting at 0 and not reaching
                // below it qualifies. That is the first positive slice, which starts at the
                // initial maxPositiveSweepDelta of 0; every negative slice starts below -1.0E-5.
                return minDelta >= -1.0E-5D && minDelta <= 1.0E-5D && maxDelta >= 0.0D;
            }

            double radius = Math.sqrt(radiusSqr);
            double pointAngle = Math.atan2(dz, dx);
            // Wraps the angle difference into -π..π. For example, pointAngle 3.0 with baseAngle
            // -3.0 is 6.0 raw and about -0.28 after wrapping.
            double pointDelta = Math.atan2(Math.sin(pointAngle - baseAngle), Math.cos(pointAngle - baseAngle));
            // Widens the slice by the angle the 8.5-block padding covers at this radius. At radius
            // 17 that is asin(0.5) ≈ 0.52 rad, and Math.min keeps the asin argument at 1 or below.
            double angularPadding = Math.asin(Math.min(1.0D, padding / radius));
            return pointDelta >= minDelta - angularPadding && pointDelta <= maxDelta + angularPadding;
        });
    }

    /**
     * One full sine cycle over the sweep with amplitude 1.2 rad. With 90 ticks remaining, progress
     * is 0.25 and the offset is +1.2; with 30 remaining it is -1.2, and at 60 or 0 remaining it is
     * 0. Math.max guards the division.
     */
    private static double currentSolarPrismDelta(ActiveSolarPrismBeam prism) {
        double progress = 1.0D - (double) prism.sweepTicksRemaining / Math.max(1, GOLDEN_TREE_SOLAR_PRISM_SWEEP);
        return Math.sin(progress * Math.PI * 2.0D) * 1.2D;
    }

    /**
     * atan2 takes z then x, so the cosine of the result gives the x component and the sine gives
     * z. That matches the direction vector built in damageLivingEntitiesInSolarPrism.
     */
    private static double currentSolarPrismAngle(ActiveSolarPrismBeam prism) {
        double baseAngle = Math.atan2(prism.targetPos.f_82481_ - prism.bossPos.f_82481_, prism.targetPos.f_82479_ - prism.bossPos.f_82479_);
        return baseAngle + currentSolarPrismDelta(prism);
    }

    /**
     * Checked when scanning and again just before breaking, since a queued position may have
     * changed in between. Null, a true m_60795_, a failed fluid-state test or any of twelve listed
     * blocks rules a state out.
     */
    private static boolean isGoldenTreeBreakable(BlockState state) {
        if (state == null
                || state.m_60795_()
                || !state.m_60819_().m_76178_()
                || state.m_60713_(Blocks.f_50752_)
                || state.m_60713_(Blocks.f_50375_)
                || state.m_60713_(Blocks.f_50272_)
                || state.m_60713_(Blocks.f_50448_)
                || state.m_60713_(Blocks.f_50447_)
                || state.m_60713_(Blocks.f_50677_)
                || state.m_60713_(Blocks.f_50678_)
                || state.m_60713_(Blocks.f_50257_)
                || state.m_60713_(Blocks.f_50446_)
                || state.m_60713_(Blocks.f_50258_)
                || state.m_60713_(Blocks.f_50141_)
                || state.m_60713_(Blocks.f_50706_)) {
            return false;
        }

        return true;
    }

    /**
     * Does not consult MobAlignment, so area abilities also hurt other living entities in range,
     * including ones m_6779_ would refuse as targets. It excludes only the tree itself, entities
     * whose m_6084_ is false, and players whose m_5833_ is true.
     */
    private boolean canGoldenTreeDamage(LivingEntity living) {
        return living != this
                && living.m_6084_()
                && !(living instanceof Player player && player.m_5833_());
    }

    /**
     * Breaks at most min(256, level breaks remaining) positions within min(2.5 ms, level time
     * remaining), emptying the prism queue before the general one. The count and the measured time
     * then come off the shared level budget.
     */
    private void tickQueuedBlockDestruction(ServerLevel server) {
        if (this.queuedSolarPrismDestruction.isEmpty() && this.queuedBlockDestruction.isEmpty()) {
            return;
        }

        GoldenTreeWorldBudget worldBudget = worldBudget(server);
        int breakBudget = Math.min(GOLDEN_TREE_BLOCK_BREAKS_PER_TREE_TICK, worldBudget.blockBreaksRemaining);
        long nanosBudget = Math.min(GOLDEN_TREE_BLOCK_BREAK_NANOS_PER_TREE_TICK, worldBudget.blockBreakNanosRemaining);
        if (breakBudget <= 0 || nanosBudget <= 0L) {
            return;
        }

        long startedAt = System.nanoTime();
        // The general queue gets only what the prism queue left unused, in both count and time.
        // For example, 200 prism positions leave 56 for the general queue.
        int processed = this.drainDestructionQueue(server, this.queuedSolarPrismDestruction, breakBudget, startedAt, nanosBudget);
        if (processed < breakBudget && System.nanoTime() - startedAt < nanosBudget) {
            processed += this.drainDestructionQueue(server, this.queuedBlockDestruction, breakBudget - processed, startedAt, nanosBudget);
        }

        // Elapsed time is clamped at 0, and the level's remaining nanoseconds are clamped at 0 so
        // a long drain cannot drive them negative.
        long elapsed = Math.max(0L, System.nanoTime() - startedAt);
        worldBudget.blockBreaksRemaining -= processed;
        worldBudget.blockBreakNanosRemaining = Math.max(0L, worldBudget.blockBreakNanosRemaining - elapsed);
    }

    /**
     * Each position is removed and counted before it is checked, so unloaded or unbreakable
     * positions use budget too. The time check runs before each position, so the last block can
     * finish after the time budget.
     */
    private int drainDestructionQueue(ServerLevel server, Set<BlockPos> queue, int blockBudget, long startedAt, long nanosBudget) {
        if (queue.isEmpty() || blockBudget <= 0) {
            return 0;
        }

        Iterator<BlockPos> iterator = queue.iterator();
        int processed = 0;
        while (iterator.hasNext() && processed < blockBudget && System.nanoTime() - startedAt < nanosBudget) {
            BlockPos pos = iterator.next();
            iterator.remove();
            processed++;

            // Positions for which m_46805_ is false are dropped, not requeued, so their blocks
            // stay.
            if (!server.m_46805_(pos)) {
                continue;
            }

            BlockState state = server.m_8055_(pos);
            if (!isGoldenTreeBreakable(state)) {
                continue;
            }

            server.m_7731_(pos, Blocks.f_50016_.m_49966_(), GOLDEN_TREE_BLOCK_BREAK_FLAGS);
        }

        return processed;
    }

    /**
     * The first call in a new game time refills all three counters, and later calls in the same
     * game time share what remains. For example, if two trees each scan 8192 in one tick, a third
     * sees 0.
     */
    private static GoldenTreeWorldBudget worldBudget(ServerLevel server) {
        long gameTime = server.m_46467_();
        GoldenTreeWorldBudget budget = WORLD_WORK_BUDGETS.computeIfAbsent(server, ignored -> new GoldenTreeWorldBudget());
        if (budget.gameTime != gameTime) {
            budget.gameTime = gameTime;
            budget.scanWorkRemaining = GOLDEN_TREE_BLOCK_SCAN_WORK_PER_WORLD_TICK;
            budget.blockBreaksRemaining = GOLDEN_TREE_BLOCK_BREAKS_PER_WORLD_TICK;
            budget.blockBreakNanosRemaining = GOLDEN_TREE_BLOCK_BREAK_NANOS_PER_WORLD_TICK;
        }
        return budget;
    }

    /**
     * Flattens to XZ and falls back to +X when the target is almost straight above or below, so
     * callers get a unit vector to scale.
     */
    private static Vec3 flatDirectionToward(Vec3 source, Vec3 target) {
        Vec3 direction = target.m_82546_(source);
        direction = new Vec3(direction.f_82479_, 0.0D, direction.f_82481_);
        if (direction.m_82556_() < 0.001D) {
            return new Vec3(1.0D, 0.0D, 0.0D);
        }
        return direction.m_82541_();
    }

    private static double horizontalDistanceSqr(Vec3 a, Vec3 b) {
        double dx = a.f_82479_ - b.f_82479_;
        double dz = a.f_82481_ - b.f_82481_;
        return dx * dx + dz * dz;
    }

    /**
     * Projects the point onto the segment and clamps to its ends. With the segment (0,0) to
     * (10,0), point (5,3) gives t = 0.5 and 9, while point (-4,3) clamps to t = 0 and gives 16 + 9
     * = 25.
     */
    private static double distanceToSegmentSqrXZ(Vec3 point, Vec3 start, Vec3 end) {
        double vx = end.f_82479_ - start.f_82479_;
        double vz = end.f_82481_ - start.f_82481_;
        double wx = point.f_82479_ - start.f_82479_;
        double wz = point.f_82481_ - start.f_82481_;
        double lengthSqr = vx * vx + vz * vz;
        // A segment shorter than about 0.03 blocks is treated as a single point, which avoids
        // dividing by a near-zero length.
        if (lengthSqr < 0.001D) {
            return horizontalDistanceSqr(point, start);
        }

        double t = Math.max(0.0D, Math.min(1.0D, (wx * vx + wz * vz) / lengthSqr));
        double closestX = start.f_82479_ + vx * t;
        double closestZ = start.f_82481_ + vz * t;
        double dx = point.f_82479_ - closestX;
        double dz = point.f_82481_ - closestZ;
        return dx * dx + dz * dz;
    }

    /**
     * Same math on raw coordinates, used by the segment block scan to test column centers without
     * creating Vec3 objects.
     */
    private static double distanceToSegmentSqrXZ(double pointX, double pointZ, double startX, double startZ, double endX, double endZ) {
        double vx = endX - startX;
        double vz = endZ - startZ;
        double wx = pointX - startX;
        double wz = pointZ - startZ;
        double lengthSqr = vx * vx + vz * vz;
        if (lengthSqr < 0.001D) {
            double dx = pointX - startX;
            double dz = pointZ - startZ;
            return dx * dx + dz * dz;
        }

        double t = Math.max(0.0D, Math.min(1.0D, (wx * vx + wz * vz) / lengthSqr));
        double closestX = startX + vx * t;
        double closestZ = startZ + vz * t;
        double dx = pointX - closestX;
        double dz = pointZ - closestZ;
        return dx * dx + dz * dz;
    }

    /**
     * Only after super reports damage and the level's m_5776_ is false: a living attacker that is
     * not this tree, passes m_6084_ and MobAlignment.isValidCombatTarget becomes the target.
     * Navigation is told to m_26573_, and attackDecisionCooldown drops to 0 so runAbilityAi can
     * choose an ability on the next tick. The individual ability cooldowns and the shared interval
     * are left as they are.
     */
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        boolean damaged = super.m_6469_(source, amount);
        if (damaged && !this.m_9236_().m_5776_()) {
            Entity sourceEntity = source.m_7639_();
            if (sourceEntity instanceof LivingEntity attacker
                    && attacker != this
                    && attacker.m_6084_()
                    && MobAlignment.isValidCombatTarget(this, attacker)) {
                this.m_6710_(attacker);
                this.m_21573_().m_26573_();
                this.attackDecisionCooldown = 0;
            }
        }

        return damaged;
    }

    /**
     * MobAlignment is checked first, so super.m_6779_ runs only for targets it accepts.
     */
    @Override
    public boolean m_6779_(LivingEntity target) {
        return MobAlignment.isValidCombatTarget(this, target) && super.m_6779_(target);
    }

    @Override
    public boolean m_6094_() {
        return false;
    }

    @Override
    public void m_7334_(Entity entity) {
    }

    /**
     * Empty, so the m_5997_ calls made by the seed and cleave impacts have no effect when the
     * victim is another GoldenTreeEntity.
     */
    @Override
    public void m_5997_(double x, double y, double z) {
    }

    /**
     * Empty for this entity. m_7327_ below calls m_147240_ on the victim, which runs the victim's
     * own implementation.
     */
    @Override
    public void m_147240_(double strength, double x, double z) {
    }

    @Override
    public boolean m_6063_() {
        return false;
    }

    /**
     * Adds the attack animation and a 0.02-strength m_147240_ on a living target only when super
     * reports a hit and m_5776_ is false. The x and z arguments are the tree's position minus the
     * target's.
     */
    @Override
    public boolean m_7327_(Entity target) {
        boolean hit = super.m_7327_(target);
        if (hit && !this.m_9236_().m_5776_()) {
            this.triggerAnim("main", "attack");
            if (target instanceof LivingEntity living) {
                living.m_147240_(0.02D, this.m_20185_() - target.m_20185_(), this.m_20189_() - target.m_20189_());
            }
        }
        return hit;
    }

    /**
     * The trigger names registered here, attack, awaken and pulse, are the strings every
     * triggerAnim call in this class passes with the controller name main. Renaming one side
     * without the other breaks that trigger.
     */
    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new AnimationController<>(this, "main", 1, this::anim)
                .triggerableAnim("attack", ATTACK)
                .triggerableAnim("awaken", AWAKEN)
                .triggerableAnim("pulse", PULSE));
    }

    /**
     * Returns IDLE on every frame. The triggered animations play over it on the same controller.
     */
    private PlayState anim(AnimationState<GoldenTreeEntity> state) {
        return state.setAndContinue(IDLE);
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.cache;
    }

    @Override
    public String getGeoAssetName() {
        return "golden_tree";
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
    public boolean useTranslucentRender() {
        return false;
    }

    @Override
    protected float m_6121_() {
        return 3.0F;
    }

    @Override
    protected SoundEvent m_7515_() {
        return null;
    }

    @Override
    protected SoundEvent m_7975_(DamageSource source) {
        return ModSounds.GOLDEN_TREE_HURT.get();
    }

    @Override
    protected SoundEvent m_5592_() {
        return ModSounds.GOLDEN_TREE_DEATH.get();
    }

    /**
     * Passes the same player to bossEvent.m_6543_ after super, so the player starts receiving the
     * bar. The override below does the reverse with m_6539_.
     */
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

    /**
     * Budget for one level. gameTime starts at Long.MIN_VALUE, so the first worldBudget call sees
     * a mismatch and fills the counters.
     */
    private static final class GoldenTreeWorldBudget {
        private long gameTime = Long.MIN_VALUE;
        private int scanWorkRemaining;
        private int blockBreaksRemaining;
        private long blockBreakNanosRemaining;

        private GoldenTreeWorldBudget() {
        }
    }

    /**
     * A delayed impact. For seed, accord and pollen, only target is read when it fires, and source
     * serves the packet. For cleave, source and target are the segment's start and end.
     */
    private static final class PendingImpact {
        private final Kind kind;
        private final Vec3 source;
        private final Vec3 target;
        private final BlockScanJob blockScan;
        /**
         * ticks counts down to the firing tick. applied is set right after the effect, and from
         * then on the entry only waits for its scan.
         */
        private int ticks;
        private boolean applied;

        private PendingImpact(Kind kind, Vec3 source, Vec3 target, int ticks, BlockScanJob blockScan) {
            this.kind = kind;
            this.source = source;
            this.target = target;
            this.ticks = ticks;
            this.blockScan = blockScan;
        }

        /**
         * A null scan reports 0 work used, so impacts without blocks cost nothing in
         * tickPendingBlockScans.
         */
        private int scanBlocks(ServerLevel server, int workBudget, Set<BlockPos> output, Set<BlockPos> otherOutput, int maxCombinedOutputSize) {
            return this.blockScan == null ? 0 : this.blockScan.process(server, workBudget, output, otherOutput, maxCombinedOutputSize);
        }

        private boolean scanComplete() {
            return this.blockScan == null || this.blockScan.isComplete();
        }

        private enum Kind {
            SEED,
            CLEAVE,
            ACCORD,
            POLLEN
        }
    }

    /**
     * A lingering cleave strip. ticksRemaining is its lifetime and tickCounter counts toward the
     * next 10-tick damage pulse.
     */
    private static final class ActiveCleaveZone {
        private final Vec3 start;
        private final Vec3 end;
        private final double width;
        private int ticksRemaining;
        private int tickCounter;

        private ActiveCleaveZone(Vec3 start, Vec3 end, double width, int ticksRemaining) {
            this.start = start;
            this.end = end;
            this.width = width;
            this.ticksRemaining = ticksRemaining;
            this.tickCounter = 0;
        }
    }

    /**
     * bossPos and targetPos fix the beam's pivot and base direction. blockScans collects the
     * slices queued during the sweep, which drain in the order added.
     */
    private static final class ActiveSolarPrismBeam {
        private final Vec3 bossPos;
        private final Vec3 targetPos;
        private final List<BlockScanJob> blockScans = new ArrayList<>();
        private int chargeTicks;
        private int sweepTicksRemaining;
        private int tickCounter;
        /**
         * Ticks left before the next slice may be queued. Sweep turning points ignore it.
         */
        private int blockScanCooldown;
        /**
         * Furthest offsets from the base direction, in radians, already queued as slices. Both
         * start at 0 and move outward only.
         */
        private double maxPositiveSweepDelta;
        private double minNegativeSweepDelta;

        private ActiveSolarPrismBeam(Vec3 bossPos, Vec3 targetPos, int chargeTicks, int sweepTicksRemaining) {
            this.bossPos = bossPos;
            this.targetPos = targetPos;
            this.chargeTicks = chargeTicks;
            this.sweepTicksRemaining = sweepTicksRemaining;
            this.tickCounter = 0;
            this.blockScanCooldown = 0;
            this.maxPositiveSweepDelta = 0.0D;
            this.minNegativeSweepDelta = 0.0D;
        }

        private void addBlockScan(BlockScanJob blockScan) {
            if (blockScan != null) {
                this.blockScans.add(blockScan);
            }
        }

        /**
         * Runs slices in order and removes each finished one. It stops at the first unfinished
         * slice, since that slice stopped for lack of budget or a full queue, and the next call
         * resumes it.
         */
        private int scanBlocks(ServerLevel server, int workBudget, Set<BlockPos> output, Set<BlockPos> otherOutput, int maxCombinedOutputSize) {
            if (workBudget <= 0 || this.blockScans.isEmpty()) {
                return 0;
            }

            int usedTotal = 0;
            Iterator<BlockScanJob> iterator = this.blockScans.iterator();
            while (iterator.hasNext() && usedTotal < workBudget && output.size() + otherOutput.size() < maxCombinedOutputSize) {
                BlockScanJob scan = iterator.next();
                int used = scan.process(server, workBudget - usedTotal, output, otherOutput, maxCombinedOutputSize);
                usedTotal += used;
                if (scan.isComplete()) {
                    iterator.remove();
                } else {
                    break;
                }
            }
            return usedTotal;
        }

        private boolean scanComplete() {
            return this.blockScans.isEmpty();
        }
    }

    /**
     * Receives column center coordinates, x + 0.5 and z + 0.5, and decides whether that column is
     * scanned at all.
     */
    @FunctionalInterface
    private interface HorizontalScanShape {
        boolean contains(double x, double z);
    }

    // Incremental column-by-column block scan that can be resumed across ticks
    private static final class BlockScanJob {
        private final int minX;
        private final int maxX;
        private final int minY;
        private final int maxY;
        private final int minZ;
        private final int maxZ;
        private final HorizontalScanShape shape;
        /**
         * Resume cursor. currentX is the outer loop, currentZ the inner loop and currentY the next
         * block in a prepared column. currentChunk and currentColumnMaxY are valid only while
         * columnPrepared is true.
         */
        private int currentX;
        private int currentY;
        private int currentZ;
        private int currentColumnMaxY;
        private LevelChunk currentChunk;
        private boolean columnPrepared;
        private boolean complete;

        /**
         * A box with no volume starts complete, for example when clamping pushes minY above maxY.
         * process then returns 0 at once.
         */
        private BlockScanJob(int minX, int maxX, int minY, int maxY, int minZ, int maxZ, HorizontalScanShape shape) {
            this.minX = minX;
            this.maxX = maxX;
            this.minY = minY;
            this.maxY = maxY;
            this.minZ = minZ;
            this.maxZ = maxZ;
            this.shape = shape;
            this.currentX = minX;
            this.currentY = minY;
            this.currentZ = minZ;
            this.complete = minX > maxX || minY > maxY || minZ > maxZ;
        }

        /**
         * Each unit of work is one column test, one skipped section or one block read. The loop
         * ends when the budget is met, the job completes, or the two queues together reach the
         * size limit. It returns the work spent.
         */
        private int process(ServerLevel server, int workBudget, Set<BlockPos> output, Set<BlockPos> otherOutput, int maxCombinedOutputSize) {
            if (this.complete || workBudget <= 0) {
                return 0;
            }

            int workDone = 0;
            BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos();
            while (!this.complete && workDone < workBudget && output.size() + otherOutput.size() < maxCombinedOutputSize) {
                if (!this.columnPrepared) {
                    workDone++;
                    double sampleX = this.currentX + 0.5D;
                    double sampleZ = this.currentZ + 0.5D;
                    // Columns outside the shape cost one unit and are skipped without reading any
                    // block.
                    if (!this.shape.contains(sampleX, sampleZ)) {
                        this.advanceColumn();
                        continue;
                    }

                    mutable.m_122178_(this.currentX, this.minY, this.currentZ);
                    // A column whose base position fails m_46805_ is skipped for good. It is not
                    // retried when that area later loads.
                    if (!server.m_46805_(mutable)) {
                        this.advanceColumn();
                        continue;
                    }

                    this.currentChunk = server.m_6325_(this.currentX >> 4, this.currentZ >> 4);
                    // The column top becomes one below the WORLD_SURFACE heightmap value, or maxY
                    // if lower. A column with nothing above minY is skipped.
                    this.currentColumnMaxY = Math.min(this.maxY, server.m_6924_(Heightmap.Types.WORLD_SURFACE, this.currentX, this.currentZ) - 1);
                    if (this.currentColumnMaxY < this.minY) {
                        this.advanceColumn();
                        continue;
                    }

                    this.currentY = this.minY;
                    this.columnPrepared = true;
                }

                // Skip whole chunk sections that contain only air
                int sectionIndex = server.m_151564_(this.currentY);
                LevelChunkSection[] sections = this.currentChunk.m_7103_();
                // The skip jumps currentY to nextSectionY, capped at currentColumnMaxY + 1, so the
                // column-end check below still fires.
                if (sectionIndex >= 0 && sectionIndex < sections.length && sections[sectionIndex].m_188008_()) {
                    int nextSectionY = SectionPos.m_123223_(SectionPos.m_123171_(this.currentY) + 1);
                    this.currentY = Math.min(this.currentColumnMaxY + 1, nextSectionY);
                    workDone++;
                    if (this.currentY > this.currentColumnMaxY) {
                        this.advanceColumn();
                    }
                    continue;
                }

                mutable.m_122178_(this.currentX, this.currentY, this.currentZ);
                BlockState state = server.m_8055_(mutable);
                workDone++;
                // Breakable positions go into output unless the other queue already holds them.
                // output is a Set, so a position found by overlapping scans is stored once.
                if (isGoldenTreeBreakable(state)) {
                    BlockPos immutable = mutable.m_7949_();
                    if (!otherOutput.contains(immutable)) {
                        output.add(immutable);
                    }
                }
                this.currentY++;
                if (this.currentY > this.currentColumnMaxY) {
                    this.advanceColumn();
                }
            }
            return workDone;
        }

        /**
         * Z advances first and X wraps it. Bounds X 0..1 and Z 0..1 visit (0,0), (0,1), (1,0),
         * (1,1), then mark the job complete.
         */
        private void advanceColumn() {
            this.columnPrepared = false;
            this.currentChunk = null;
            this.currentZ++;
            if (this.currentZ > this.maxZ) {
                this.currentZ = this.minZ;
                this.currentX++;
                if (this.currentX > this.maxX) {
                    this.complete = true;
                }
            }
        }

        private boolean isComplete() {
            return this.complete;
        }
    }
}
