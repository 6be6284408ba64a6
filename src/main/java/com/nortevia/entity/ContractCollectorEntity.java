/*
 * Runs a boss monster with GeckoLib animations, a boss bar and three timed area abilities (a
 * stamp, a vortex and thrown contract traps) plus a melee strike. Each m_8024_ call counts down
 * the shared and per-ability cooldowns and advances any running ability timers. It then, unless an
 * action animation still holds the lock, starts at most one new action, chosen by distance and
 * cooldowns. Each start method sets a timer and a centre that the matching tick method consumes
 * and later clears. playActionAnimation sets the lock that gates new actions and the being-hit
 * animation. m_7380_ and m_7378_ save and restore the ability state so that an ability running at
 * save time resumes after load.
 */
package com.nortevia.entity;

import com.nortevia.block.ContractBlock;
import com.nortevia.block.entity.ContractBlockEntity;
import com.nortevia.contract.ContractData;
import com.nortevia.event.ContractCollectorVortexEvents;
import com.nortevia.network.IModeNetworking;
import com.nortevia.network.packet.ContractThrowS2CPacket;
import com.nortevia.network.packet.ContractVortexS2CPacket;
import com.nortevia.network.packet.StampOfDenialS2CPacket;
import com.nortevia.registry.ModBlocks;
import com.nortevia.registry.ModItems;
import com.nortevia.registry.ModSounds;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

public class ContractCollectorEntity extends Monster implements GeoEntity, IModeGeoEntity {
    private static final String MOVEMENT_CONTROLLER = "contract_collector_movement";
    private static final String ACTION_CONTROLLER = "contract_collector_action";
    private static final RawAnimation IDLE =
            RawAnimation.begin().thenLoop("animation.contract_collector.iddle");
    private static final RawAnimation WALK =
            RawAnimation.begin().thenLoop("animation.contract_collector.walk");
    private static final RawAnimation ATTACK =
            RawAnimation.begin().thenPlay("animation.contract_collector.attack");
    private static final RawAnimation CAST =
            RawAnimation.begin().thenPlay("animation.contract_collector.cast");
    private static final RawAnimation BEING_HIT =
            RawAnimation.begin().thenPlay("animation.contract_collector.being_hit");
    private static final RawAnimation DEATH =
            RawAnimation.begin().thenPlayAndHold("animation.contract_collector.death");
    private static final RawAnimation SPAWN =
            RawAnimation.begin().thenPlay("animation.contract_collector.spawn");
    /**
     * Counted in calls to tickContractThrowImpact, so traps appear on the 20th call after the
     * throw starts. The 55-call attackCooldown set with each throw is longer than this, so one
     * throw always lands before another can replace its target.
     */
    private static final int CONTRACT_THROW_FLIGHT_DELAY = 20;
    private static final int CONTRACT_THROW_COUNT = 5;
    private static final double CONTRACT_THROW_SPREAD = 2.5D;
    /**
     * contractVortexTimer starts here, and elapsed runs from 0 to 179. Pulling and damage start at
     * 40 (UNROLL), and the collapse fires once at 140.
     */
    private static final int CONTRACT_VORTEX_DURATION = 180;
    private static final int CONTRACT_VORTEX_UNROLL_DURATION = 40;
    private static final int CONTRACT_VORTEX_COLLAPSE_TICK = 140;
    /**
     * This cooldown is longer than the 180-call duration, so a new vortex can never overwrite the
     * centre of one that is still running.
     */
    private static final int CONTRACT_VORTEX_COOLDOWN = 220;
    private static final double CONTRACT_VORTEX_RADIUS = 12.0D;
    private static final float CONTRACT_VORTEX_DAMAGE = 4.0F;
    private static final float CONTRACT_VORTEX_COLLAPSE_DAMAGE = 12.0F;
    private static final double CONTRACT_SUPPRESSION_RADIUS = 50.0D;
    private static final int STAMP_OF_DENIAL_COOLDOWN = 160;
    private static final int STAMP_OF_DENIAL_WINDUP = 15;
    /**
     * The impact lands at elapsed 15 (WINDUP), and the remaining calls only run the timer out
     * before the centre is cleared. The 160-call cooldown is longer than this duration, so stamps
     * never overlap.
     */
    private static final int STAMP_OF_DENIAL_TOTAL_DURATION = 95;
    private static final double STAMP_OF_DENIAL_RADIUS = 5.0D;
    private static final float STAMP_OF_DENIAL_DAMAGE = 16.0F;

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    private final ServerBossEvent bossEvent = new ServerBossEvent(
            this.m_5446_(),
            BossEvent.BossBarColor.PURPLE,
            BossEvent.BossBarOverlay.PROGRESS);
    /**
     * Shared gate for every action chosen in m_8024_. Each branch sets its own value: 55, 80, 55
     * or 70.
     */
    private int attackCooldown;
    private int contractThrowImpactTimer;
    private Vec3 contractThrowTargetPos;
    private int contractVortexCooldown;
    private int contractVortexTimer;
    private Vec3 contractVortexCenter;
    private boolean contractVortexCollapsed;
    private int stampOfDenialCooldown;
    private int stampOfDenialTimer;
    private Vec3 stampOfDenialCenter;
    private boolean stampOfDenialImpacted;
    private int playerKills;
    private int beingHitAnimationCooldown;
    /**
     * Counted down in m_8119_, not in m_8024_. While it is above zero, m_8024_ still runs
     * cooldowns and ability ticks but starts nothing new, and m_6469_ skips the being-hit
     * animation.
     */
    private int actionAnimationLockTicks;
    /**
     * Saved and restored, so a reloaded entity does not replay the spawn animation or sound.
     */
    private boolean spawnAnimationPlayed;
    private boolean deathAnimationPlayed;

    public ContractCollectorEntity(EntityType<? extends ContractCollectorEntity> type, Level level) {
        super(type, level);
        this.f_21364_ = 80;
        this.m_21530_();
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Both animation counters are counted down here each call, before the spawn check.
        if (this.beingHitAnimationCooldown > 0) {
            this.beingHitAnimationCooldown--;
        }

        if (this.actionAnimationLockTicks > 0) {
            this.actionAnimationLockTicks--;
        }

        // Fires once per entity on the side where m_5776_() is false. The 80-call lock means
        // m_8024_ starts no action until the spawn animation has had that long.
        if (!this.m_9236_().m_5776_() && !this.spawnAnimationPlayed && !this.m_21224_()) {
            this.spawnAnimationPlayed = true;
            playActionAnimation("spawn", 80);
            if (this.m_9236_() instanceof ServerLevel server) {
                server.m_5594_(
                        null,
                        this.m_20183_(),
                        ModSounds.CONTRACT_COLLECTOR_SPAWN.get(),
                        this.m_5720_(),
                        2.0F,
                        1.0F);
            }
        }
    }

    public static AttributeSupplier.Builder createAttributes() {
        // Starts from Monster.m_33035_() and overrides seven attribute values.
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 240.0D)
                .m_22268_(Attributes.f_22281_, 8.0D)
                .m_22268_(Attributes.f_22279_, 0.25D)
                .m_22268_(Attributes.f_22284_, 18.0D)
                .m_22268_(Attributes.f_22285_, 8.0D)
                .m_22268_(Attributes.f_22278_, 1.0D)
                .m_22268_(Attributes.f_22277_, 52.0D);
    }

    @Override
    protected void m_8099_() {
        // None of these goals attacks. Every attack is picked in m_8024_, and the target selector
        // only supplies m_5448_(): first whoever hurt it, then the nearest Player.
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        this.f_21345_.m_25352_(5, new WaterAvoidingRandomStrollGoal(this, 0.8D));
        this.f_21345_.m_25352_(6, new LookAtPlayerGoal(this, Player.class, 16.0F));
        this.f_21345_.m_25352_(7, new RandomLookAroundGoal(this));
        this.f_21346_.m_25352_(1, new HurtByTargetGoal(this));
        this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    @Override
    protected void m_8024_() {
        super.m_8024_();
        // The boss bar progress is the ratio m_21223_() / m_21233_(), refreshed every call before
        // anything else can return early.
        this.bossEvent.m_142711_(this.m_21223_() / this.m_21233_());
        if (this.attackCooldown > 0) {
            this.attackCooldown--;
        }
        if (this.contractVortexCooldown > 0) {
            this.contractVortexCooldown--;
        }
        if (this.stampOfDenialCooldown > 0) {
            this.stampOfDenialCooldown--;
        }
        // Running abilities advance before the lock check below, so a stamp or vortex keeps
        // working while a new action is blocked.
        tickContractThrowImpact();
        tickContractVortex();
        tickStampOfDenial();
        suppressNearbyContractEffects();

        // An action animation still playing blocks new actions only; the countdowns above have
        // already run.
        if (this.actionAnimationLockTicks > 0) {
            return;
        }

        LivingEntity target = this.m_5448_();
        if (target == null || !target.m_6084_()) {
            return;
        }

        this.m_21563_().m_24960_(target, 30.0F, 30.0F);
        // The thresholds below are written as squares where that matters: 49 is 7², 576 is 24² and
        // 900 is 30². Branches are tried in order, and the first that matches returns. For
        // example, at distance 30 with attackCooldown 0, a stamp cooldown of 20 and a vortex
        // cooldown of 0, the stamp is skipped and the vortex starts.
        double distance = this.m_20280_(target);
        // The stamp has the highest priority. At distance 5 with every cooldown ready, the stamp
        // fires, so the melee branch below can run only while the stamp and vortex cooldowns keep
        // their branches closed.
        if (distance <= 49.0D
                && this.attackCooldown <= 0
                && this.stampOfDenialCooldown <= 0
                && this.m_9236_() instanceof ServerLevel server) {
            startStampOfDenial(server, target);
            this.attackCooldown = 55;
            this.stampOfDenialCooldown = STAMP_OF_DENIAL_COOLDOWN;
            return;
        }

        if (distance < 24.0D * 24.0D
                && this.attackCooldown <= 0
                && this.contractVortexCooldown <= 0
                && this.m_9236_() instanceof ServerLevel server) {
            startContractVortex(server, target);
            this.attackCooldown = 80;
            this.contractVortexCooldown = CONTRACT_VORTEX_COOLDOWN;
            return;
        }

        // A throw needs only attackCooldown, so it fills the gaps while the stamp and vortex are
        // on their own cooldowns.
        if (distance > 7.0D && distance < 30.0D * 30.0D && this.attackCooldown <= 0
                && this.m_9236_() instanceof ServerLevel server) {
            startContractThrow(server, target);
            this.attackCooldown = 55;
            return;
        }

        if (distance <= 7.0D && this.attackCooldown <= 0) {
            // The binding starts only on a hit against a ServerPlayer. A miss still costs the full
            // 70-call cooldown.
            boolean hit = this.m_7327_(target);
            if (hit && target instanceof ServerPlayer player) {
                ContractCollectorVortexEvents.startBinding(this, player);
            }
            this.attackCooldown = 70;
            return;
        }

        // Movement toward the target is requested only when no earlier branch returned and
        // m_26571_() is true. This means it also runs while attackCooldown blocks every attack.
        if (distance > 64.0D && this.m_21573_().m_26571_()) {
            this.m_21573_().m_5624_(target, 0.9D);
        }
    }

    /**
     * Captures the target's position once, so the stamp lands where the target stood at cast time
     * even if it moves away. Clients within 64 blocks of that spot get a packet with both the
     * caster and impact positions.
     */
    private void startStampOfDenial(ServerLevel server, LivingEntity target) {
        playActionAnimation("attack", 36);
        this.stampOfDenialCenter = target.m_20182_();
        this.stampOfDenialTimer = STAMP_OF_DENIAL_TOTAL_DURATION;
        this.stampOfDenialImpacted = false;
        BlockPos focus = BlockPos.m_274446_(this.stampOfDenialCenter);
        IModeNetworking.sendToAllNear(server, focus, 64.0D, new StampOfDenialS2CPacket(this.m_20182_(), this.stampOfDenialCenter));
    }

    private void tickStampOfDenial() {
        if (this.stampOfDenialTimer <= 0) {
            return;
        }

        // elapsed is computed before the decrement. With the timer at 95, the first call sees
        // elapsed 0 and the impact fires on the 16th call, at elapsed 15.
        int elapsed = STAMP_OF_DENIAL_TOTAL_DURATION - this.stampOfDenialTimer;
        this.stampOfDenialTimer--;

        // The timer keeps counting down even when the centre is null or the level is not a
        // ServerLevel, so a stalled stamp still expires.
        if (this.stampOfDenialCenter == null || !(this.m_9236_() instanceof ServerLevel server)) {
            return;
        }

        // The flag makes the impact fire exactly once per stamp. It is saved, so a reload after
        // the impact does not repeat the damage.
        if (!this.stampOfDenialImpacted && elapsed >= STAMP_OF_DENIAL_WINDUP) {
            this.stampOfDenialImpacted = true;
            server.m_5594_(
                    null,
                    BlockPos.m_274446_(this.stampOfDenialCenter),
                    ModSounds.CONTRACT_COLLECTOR_STAMP_OF_DENIAL.get(),
                    this.m_5720_(),
                    1.75F,
                    1.0F);

            // The box is one block wider than the radius on X and Z and spans -3 to +4 on Y. Only
            // the X/Z circle test below decides who is hit.
            AABB box = new AABB(
                    this.stampOfDenialCenter.f_82479_ - STAMP_OF_DENIAL_RADIUS - 1.0,
                    this.stampOfDenialCenter.f_82480_ - 3.0,
                    this.stampOfDenialCenter.f_82481_ - STAMP_OF_DENIAL_RADIUS - 1.0,
                    this.stampOfDenialCenter.f_82479_ + STAMP_OF_DENIAL_RADIUS + 1.0,
                    this.stampOfDenialCenter.f_82480_ + 4.0,
                    this.stampOfDenialCenter.f_82481_ + STAMP_OF_DENIAL_RADIUS + 1.0);

            for (LivingEntity victim : server.m_6443_(
                    LivingEntity.class,
                    box,
                    entity -> entity.m_6084_() && entity != this)) {
                double dx = victim.m_20185_() - this.stampOfDenialCenter.f_82479_;
                double dz = victim.m_20189_() - this.stampOfDenialCenter.f_82481_;
                double distSqr = dx * dx + dz * dz;
                // A victim exactly on the edge is hit, because distSqr 25 is not greater than 25.
                if (distSqr > STAMP_OF_DENIAL_RADIUS * STAMP_OF_DENIAL_RADIUS) {
                    continue;
                }

                // The 0.35 floor keeps the division finite for a victim standing on the centre.
                // Example: offsets 3 and 4 give dist 5 and a push of (0.69, 0.45, 0.92), which
                // points away from the centre.
                double dist = Math.max(0.35D, Math.sqrt(distSqr));
                victim.m_6469_(this.m_269291_().m_269333_(this), STAMP_OF_DENIAL_DAMAGE);
                victim.m_20256_(victim.m_20184_().m_82520_(dx / dist * 1.15D, 0.45D, dz / dist * 1.15D));
                victim.f_19864_ = true;
            }

            server.m_8767_(ParticleTypes.f_123797_,
                    this.stampOfDenialCenter.f_82479_,
                    this.stampOfDenialCenter.f_82480_ + 0.6D,
                    this.stampOfDenialCenter.f_82481_,
                    48,
                    1.75D,
                    0.2D,
                    1.75D,
                    0.12D);
        }

        // Once the timer reaches zero, the centre and flag are reset so the next stamp starts
        // clean.
        if (this.stampOfDenialTimer <= 0) {
            this.stampOfDenialCenter = null;
            this.stampOfDenialImpacted = false;
        }
    }

    private void startContractVortex(ServerLevel server, LivingEntity target) {
        playActionAnimation("cast", 64);
        // Like the stamp, the vortex is anchored to the target's position at cast time, not to a
        // moving target.
        this.contractVortexCenter = target.m_20182_();
        this.contractVortexTimer = CONTRACT_VORTEX_DURATION;
        this.contractVortexCollapsed = false;

        BlockPos focus = BlockPos.m_274446_(this.contractVortexCenter);
        IModeNetworking.sendToAllNear(server, focus, 96.0D, new ContractVortexS2CPacket(this.contractVortexCenter));
        server.m_5594_(
                null,
                focus,
                ModSounds.CONTRACT_COLLECTOR_VORTEX.get(),
                this.m_5720_(),
                2.0F,
                1.0F);
        server.m_8767_(ParticleTypes.f_123765_,
                this.contractVortexCenter.f_82479_,
                this.contractVortexCenter.f_82480_ + 0.2D,
                this.contractVortexCenter.f_82481_,
                24,
                0.6D,
                0.15D,
                0.6D,
                0.04D);
    }

    private void tickContractVortex() {
        if (this.contractVortexTimer <= 0) {
            return;
        }

        // elapsed runs from 0 on the first call to 179 on the last, and is computed before the
        // decrement.
        int elapsed = CONTRACT_VORTEX_DURATION - this.contractVortexTimer;
        this.contractVortexTimer--;
        if (this.contractVortexCenter == null || !(this.m_9236_() instanceof ServerLevel server)) {
            return;
        }

        // During the first 40 calls the vortex only exists as client visuals and the cast sound;
        // nothing is pulled or damaged.
        if (elapsed >= CONTRACT_VORTEX_UNROLL_DURATION) {
            AABB box = new AABB(
                    this.contractVortexCenter.f_82479_ - CONTRACT_VORTEX_RADIUS,
                    this.contractVortexCenter.f_82480_ - 3.0,
                    this.contractVortexCenter.f_82481_ - CONTRACT_VORTEX_RADIUS,
                    this.contractVortexCenter.f_82479_ + CONTRACT_VORTEX_RADIUS,
                    this.contractVortexCenter.f_82480_ + 6.0,
                    this.contractVortexCenter.f_82481_ + CONTRACT_VORTEX_RADIUS);
            for (LivingEntity victim : server.m_6443_(
                    LivingEntity.class,
                    box,
                    entity -> entity.m_6084_() && entity != this)) {
                // The offset here points from the victim to the centre, the reverse of the
                // collapse below, so this motion pulls victims inward.
                double dx = this.contractVortexCenter.f_82479_ - victim.m_20185_();
                double dz = this.contractVortexCenter.f_82481_ - victim.m_20189_();
                double distSqr = dx * dx + dz * dz;
                if (distSqr > CONTRACT_VORTEX_RADIUS * CONTRACT_VORTEX_RADIUS) {
                    continue;
                }
                double dist = Math.max(0.25D, Math.sqrt(distSqr));
                // The pull grows with time: 0.08 + 40/180·0.10 ≈ 0.102 when it begins and 0.08 +
                // 179/180·0.10 ≈ 0.179 on the last call.
                double pull = 0.08D + elapsed / (double) CONTRACT_VORTEX_DURATION * 0.10D;
                victim.m_20256_(victim.m_20184_().m_82520_(dx / dist * pull, -0.02D, dz / dist * pull));
                victim.f_19864_ = true;
                // Damage pulses land at elapsed 40, 60, …, 160, which is seven pulses in all for a
                // victim that stays inside.
                if (elapsed % 20 == 0) {
                    victim.m_20254_(3);
                    victim.m_6469_(this.m_269291_().m_269333_(this), CONTRACT_VORTEX_DAMAGE);
                }
            }
        }

        // Runs once, at elapsed 140, in the same call as the pulse at 140, so a victim inside
        // takes both in that call.
        if (!this.contractVortexCollapsed && elapsed >= CONTRACT_VORTEX_COLLAPSE_TICK) {
            this.contractVortexCollapsed = true;
            // The collapse box is taller than the pull box, at -4 to +8 on Y, with the same
            // 12-block circle test.
            AABB collapseBox = new AABB(
                    this.contractVortexCenter.f_82479_ - CONTRACT_VORTEX_RADIUS,
                    this.contractVortexCenter.f_82480_ - 4.0,
                    this.contractVortexCenter.f_82481_ - CONTRACT_VORTEX_RADIUS,
                    this.contractVortexCenter.f_82479_ + CONTRACT_VORTEX_RADIUS,
                    this.contractVortexCenter.f_82480_ + 8.0,
                    this.contractVortexCenter.f_82481_ + CONTRACT_VORTEX_RADIUS);
            for (LivingEntity victim : server.m_6443_(
                    LivingEntity.class,
                    collapseBox,
                    entity -> entity.m_6084_() && entity != this)) {
                double dx = victim.m_20185_() - this.contractVortexCenter.f_82479_;
                double dz = victim.m_20189_() - this.contractVortexCenter.f_82481_;
                if (dx * dx + dz * dz <= CONTRACT_VORTEX_RADIUS * CONTRACT_VORTEX_RADIUS) {
                    victim.m_20254_(5);
                    victim.m_6469_(this.m_269291_().m_269333_(this), CONTRACT_VORTEX_COLLAPSE_DAMAGE);
                    // The outward push here is scaled by the raw offset rather than a unit vector.
                    // A victim 12 blocks out gets 0.6 horizontally, while one at the centre gets
                    // only the 0.35 lift.
                    victim.m_20256_(victim.m_20184_().m_82520_(dx * 0.05D, 0.35D, dz * 0.05D));
                    victim.f_19864_ = true;
                }
            }
        }

        // On expiry the centre and collapse flag are cleared, so a null centre marks an idle
        // vortex.
        if (this.contractVortexTimer <= 0) {
            this.contractVortexCenter = null;
            this.contractVortexCollapsed = false;
        }
    }

    private void startContractThrow(ServerLevel server, LivingEntity target) {
        playActionAnimation("cast", 64);
        // The throw starts from m_146892_() and is aimed at the target's position at this moment.
        // The traps are placed there later by tickContractThrowImpact.
        Vec3 from = this.m_146892_();
        Vec3 targetPos = target.m_20182_();

        this.contractThrowTargetPos = targetPos;
        this.contractThrowImpactTimer = CONTRACT_THROW_FLIGHT_DELAY;

        BlockPos focus = BlockPos.m_274446_(targetPos);
        IModeNetworking.sendToAllNear(server, focus, 96.0D, new ContractThrowS2CPacket(from, targetPos));
        server.m_5594_(
                null,
                this.m_20183_(),
                ModSounds.CONTRACT_COLLECTOR_CONTRACT_THROW.get(),
                this.m_5720_(),
                1.5F,
                1.0F);
        server.m_8767_(ParticleTypes.f_123765_,
                from.f_82479_, from.f_82480_, from.f_82481_,
                18,
                0.22D, 0.22D, 0.22D,
                0.04D);
    }

    private void tickContractThrowImpact() {
        if (this.contractThrowImpactTimer <= 0) {
            return;
        }

        // The timer is decremented first, so placement happens on the call where it reaches zero.
        // Any call that finds it above zero only waits.
        this.contractThrowImpactTimer--;
        if (this.contractThrowImpactTimer > 0 || this.contractThrowTargetPos == null) {
            return;
        }

        // The target is cleared only after placement on a ServerLevel. Otherwise it stays set,
        // with the timer at zero.
        if (this.m_9236_() instanceof ServerLevel server) {
            placeThrownContractTraps(server, this.contractThrowTargetPos);
            this.contractThrowTargetPos = null;
        }
    }

    private void placeThrownContractTraps(ServerLevel server, Vec3 targetPos) {
        // There are five independent tries. Each offset is (draw - 0.5) · 2.5, so a draw of 0.9
        // gives 1.0 block. Tries can resolve to the same column, so fewer distinct blocks than
        // tries may be placed.
        for (int i = 0; i < CONTRACT_THROW_COUNT; i++) {
            double spreadX = (this.f_19796_.m_188500_() - 0.5D) * CONTRACT_THROW_SPREAD;
            double spreadZ = (this.f_19796_.m_188500_() - 0.5D) * CONTRACT_THROW_SPREAD;
            // Searching starts three blocks above the target so that the downward scan in
            // findTrapPlacementPos can reach ground under or slightly above the target.
            BlockPos start = BlockPos.m_274561_(
                    targetPos.f_82479_ + spreadX,
                    targetPos.f_82480_ + 3.0D,
                    targetPos.f_82481_ + spreadZ);

            findTrapPlacementPos(server, start).ifPresent(pos -> {
                // The chosen position is checked again with m_247087_ alone before the block is
                // set. A position accepted only through m_60795_ must also pass this check.
                if (!server.m_8055_(pos).m_247087_()) {
                    return;
                }

                server.m_7731_(pos, ModBlocks.CONTRACT_BLOCK.get().m_49966_(), 3);
                BlockEntity blockEntity = server.m_7702_(pos);
                // The trap contract is written only when the placed block's entity is a
                // ContractBlockEntity, and it is tied to this entity through m_20148_().
                if (blockEntity instanceof ContractBlockEntity contract) {
                    contract.setContractStack(ContractData.makeCollectorTrap(
                            new ItemStack(ModItems.CONTRACT.get()),
                            this.m_20148_()));
                }
                server.m_8767_(ParticleTypes.f_123765_,
                        pos.m_123341_() + 0.5D,
                        pos.m_123342_() + 0.12D,
                        pos.m_123343_() + 0.5D,
                        12,
                        0.28D,
                        0.04D,
                        0.28D,
                        0.02D);
            });
        }
    }

    private Optional<BlockPos> findTrapPlacementPos(ServerLevel server, BlockPos start) {
        // First pass: eleven positions straight down, from start to start-10, which is target+3
        // down to target-7. It takes the first whose own state passes m_60795_ or m_247087_ and
        // whose block below passes m_60783_ facing UP.
        for (int dy = 0; dy >= -10; dy--) {
            BlockPos pos = start.m_7918_(0, dy, 0);
            BlockPos below = pos.m_7495_();
            BlockState state = server.m_8055_(pos);
            BlockState belowState = server.m_8055_(below);
            if ((state.m_60795_() || state.m_247087_())
                    && belowState.m_60783_(server, below, Direction.UP)) {
                return Optional.of(pos);
            }
        }

        // Second pass, only if the downward scan found nothing: start+1 to start+4, which is
        // target+4 to target+7, with the same test. If neither pass matches, the result is empty
        // and that trap is skipped.
        for (int dy = 1; dy <= 4; dy++) {
            BlockPos pos = start.m_7918_(0, dy, 0);
            BlockPos below = pos.m_7495_();
            BlockState state = server.m_8055_(pos);
            BlockState belowState = server.m_8055_(below);
            if ((state.m_60795_() || state.m_247087_())
                    && belowState.m_60783_(server, below, Direction.UP)) {
                return Optional.of(pos);
            }
        }

        return Optional.empty();
    }

    private void suppressNearbyContractEffects() {
        // Intentionally does nothing.
    }

    @Override
    public boolean m_7327_(Entity target) {
        // The attack animation is triggered before super, so it plays even when the strike misses.
        // Only a hit plays the melee sound.
        if (!this.m_9236_().m_5776_()) {
            playActionAnimation("attack", 36);
        }

        boolean hit = super.m_7327_(target);
        if (hit && this.m_9236_() instanceof ServerLevel server) {
            server.m_5594_(
                    null,
                    target.m_20183_(),
                    ModSounds.CONTRACT_COLLECTOR_MELEE_ATTACK.get(),
                    this.m_5720_(),
                    1.35F,
                    1.0F);
        }
        return hit;
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        boolean accepted = super.m_6469_(source, amount);
        // The being-hit animation needs all four conditions. It never cuts off an attack, cast or
        // spawn still holding the lock, and the 8-call cooldown stops rapid hits from restarting
        // it every call.
        if (accepted
                && !this.m_9236_().m_5776_()
                && !this.m_21224_()
                && this.beingHitAnimationCooldown <= 0
                && this.actionAnimationLockTicks <= 0) {
            this.beingHitAnimationCooldown = 8;
            // This also sets a lock of at least 16 calls, so taking a hit delays the next action
            // m_8024_ can start.
            playActionAnimation("being_hit", 16);
        }
        return accepted;
    }

    @Override
    protected void m_6153_() {
        // super is not called here. The death animation is triggered once, and the entity removes
        // itself with KILLED when f_20919_ reaches 90, giving the held death pose that long to
        // show.
        if (!this.deathAnimationPlayed && !this.m_9236_().m_5776_()) {
            this.deathAnimationPlayed = true;
            this.triggerAnim(ACTION_CONTROLLER, "death");
        }

        this.f_20919_++;
        if (this.f_20919_ >= 90 && !this.m_9236_().m_5776_()) {
            this.m_142687_(RemovalReason.KILLED);
        }
    }

    private void playActionAnimation(String triggerName, int lockTicks) {
        // Taking the max means a shorter animation never shortens a longer lock. With 50 calls
        // left, a being_hit request for 16 leaves 50. The trigger name must match a
        // triggerableAnim key in registerControllers.
        this.actionAnimationLockTicks = Math.max(this.actionAnimationLockTicks, lockTicks);
        this.triggerAnim(ACTION_CONTROLLER, triggerName);
    }

    public void recordPlayerKill() {
        // Calls where m_5776_() is true return before counting, so only the other side's count is
        // saved and checked.
        if (this.m_9236_().m_5776_()) {
            return;
        }

        // The counter is saved under the key PlayerKillsBeforeDespawn and restored on load; on the
        // fifth recorded kill the boss removes itself.
        this.playerKills++;
        if (this.playerKills >= 5) {
            this.m_146870_();
        }
    }

    @Override
    public boolean m_6785_(double distanceToClosestPlayer) {
        // Returns false for every distance, whatever the nearest player's distance is.
        return false;
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // attackCooldown, actionAnimationLockTicks, beingHitAnimationCooldown and
        // deathAnimationPlayed are not written here, so they restart at their defaults after load.
        tag.m_128405_("PlayerKillsBeforeDespawn", this.playerKills);
        tag.m_128405_("ContractThrowImpactTimer", this.contractThrowImpactTimer);
        tag.m_128405_("ContractVortexCooldown", this.contractVortexCooldown);
        tag.m_128405_("ContractVortexTimer", this.contractVortexTimer);
        tag.m_128379_("ContractVortexCollapsed", this.contractVortexCollapsed);
        tag.m_128405_("StampOfDenialCooldown", this.stampOfDenialCooldown);
        tag.m_128405_("StampOfDenialTimer", this.stampOfDenialTimer);
        tag.m_128379_("StampOfDenialImpacted", this.stampOfDenialImpacted);
        tag.m_128379_("ContractCollectorSpawnAnimationPlayed", this.spawnAnimationPlayed);
        // Each centre is written only while set. An absent X key is how m_7378_ restores null.
        if (this.stampOfDenialCenter != null) {
            tag.m_128347_("StampOfDenialX", this.stampOfDenialCenter.f_82479_);
            tag.m_128347_("StampOfDenialY", this.stampOfDenialCenter.f_82480_);
            tag.m_128347_("StampOfDenialZ", this.stampOfDenialCenter.f_82481_);
        }
        if (this.contractVortexCenter != null) {
            tag.m_128347_("ContractVortexX", this.contractVortexCenter.f_82479_);
            tag.m_128347_("ContractVortexY", this.contractVortexCenter.f_82480_);
            tag.m_128347_("ContractVortexZ", this.contractVortexCenter.f_82481_);
        }
        if (this.contractThrowTargetPos != null) {
            tag.m_128347_("ContractThrowTargetX", this.contractThrowTargetPos.f_82479_);
            tag.m_128347_("ContractThrowTargetY", this.contractThrowTargetPos.f_82480_);
            tag.m_128347_("ContractThrowTargetZ", this.contractThrowTargetPos.f_82481_);
        }
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        this.playerKills = tag.m_128451_("PlayerKillsBeforeDespawn");
        this.contractThrowImpactTimer = tag.m_128451_("ContractThrowImpactTimer");
        this.contractVortexCooldown = tag.m_128451_("ContractVortexCooldown");
        this.contractVortexTimer = tag.m_128451_("ContractVortexTimer");
        this.contractVortexCollapsed = tag.m_128471_("ContractVortexCollapsed");
        this.stampOfDenialCooldown = tag.m_128451_("StampOfDenialCooldown");
        this.stampOfDenialTimer = tag.m_128451_("StampOfDenialTimer");
        this.stampOfDenialImpacted = tag.m_128471_("StampOfDenialImpacted");
        this.spawnAnimationPlayed = tag.m_128471_("ContractCollectorSpawnAnimationPlayed");
        // Only the X key is tested. A tag that holds X also holds Y and Z when it was written by
        // m_7380_ above.
        if (tag.m_128441_("StampOfDenialX")) {
            this.stampOfDenialCenter = new Vec3(
                    tag.m_128459_("StampOfDenialX"),
                    tag.m_128459_("StampOfDenialY"),
                    tag.m_128459_("StampOfDenialZ"));
        } else {
            this.stampOfDenialCenter = null;
        }
        if (tag.m_128441_("ContractVortexX")) {
            this.contractVortexCenter = new Vec3(
                    tag.m_128459_("ContractVortexX"),
                    tag.m_128459_("ContractVortexY"),
                    tag.m_128459_("ContractVortexZ"));
        } else {
            this.contractVortexCenter = null;
        }
        if (tag.m_128441_("ContractThrowTargetX")) {
            this.contractThrowTargetPos = new Vec3(
                    tag.m_128459_("ContractThrowTargetX"),
                    tag.m_128459_("ContractThrowTargetY"),
                    tag.m_128459_("ContractThrowTargetZ"));
        } else {
            this.contractThrowTargetPos = null;
        }
    }

    /**
     * The body is empty, so calls to this method leave the entity's motion unchanged.
     */
    @Override
    public void m_147240_(double strength, double x, double z) {
    }

    @Override
    protected void m_7472_(DamageSource source, int looting, boolean recentlyHit) {
        // Drops one CURSED_BLOOD on top of whatever super drops.
        super.m_7472_(source, looting, recentlyHit);
        this.m_19983_(new ItemStack(ModItems.CURSED_BLOOD.get(), 1));
    }

    /**
     * This and the override below forward the same player to bossEvent after super runs, so the
     * boss bar follows the players this entity is paired with.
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

    @Override
    public MobType m_6336_() {
        return MobType.f_21641_;
    }

    @Override
    protected SoundEvent m_7515_() {
        return ModSounds.CONTRACT_COLLECTOR_AMBIENT.get();
    }

    @Override
    protected SoundEvent m_7975_(DamageSource source) {
        return ModSounds.CONTRACT_COLLECTOR_HURT.get();
    }

    @Override
    protected SoundEvent m_5592_() {
        return ModSounds.CONTRACT_COLLECTOR_DEATH.get();
    }

    @Override
    public int m_8100_() {
        return 600;
    }

    @Override
    public float m_6100_() {
        return 1.0F;
    }

    @Override
    protected void m_7355_(BlockPos pos, BlockState state) {
        if (this.m_20096_() && this.m_9236_() instanceof ServerLevel server) {
            server.m_5594_(
                    null,
                    pos,
                    ModSounds.CONTRACT_COLLECTOR_STEP.get(),
                    this.m_5720_(),
                    0.8F,
                    1.0F);
        }
    }

    @Override
    public String getGeoAssetName() {
        return "contract_collector";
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
        // Movement loop with a 4-tick transition. It returns STOP once m_21224_() is true, so the
        // death animation on the other controller plays alone.
        controllers.add(new AnimationController<>(
                this,
                MOVEMENT_CONTROLLER,
                4,
                state -> {
                    if (this.m_21224_()) {
                        return PlayState.STOP;
                    }
                    return state.setAndContinue(state.isMoving() ? WALK : IDLE);
                }));
        // Returns STOP by default, so this controller plays only what triggerAnim starts. Its five
        // names are the ones used by playActionAnimation and m_6153_.
        controllers.add(new AnimationController<>(
                this,
                ACTION_CONTROLLER,
                0,
                state -> PlayState.STOP)
                .triggerableAnim("attack", ATTACK)
                .triggerableAnim("cast", CAST)
                .triggerableAnim("being_hit", BEING_HIT)
                .triggerableAnim("death", DEATH)
                .triggerableAnim("spawn", SPAWN));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.cache;
    }
}
