/*
 * Decides how spirit and ghost entities take hits, gain a level, appear and react to light,
 * through Forge event handlers that share state only through keys in each entity's persistent NBT
 * data. A player's hit on a spirit is cancelled and turned into a short random blink, while other
 * attackers get through only when the spirit helper allows it, with the attacker's witch sight
 * taken into account. Some deaths leave a wandering spirit behind. Per-tick handlers steer spirits
 * around candles: they flee stronger candles, snuff weaker ones and, at higher levels, break
 * nearby light blocks. Cooldowns are stored as absolute level times and compared with the current
 * time.
 */
package com.nortevia.event;

import com.nortevia.config.IModeFeatures;
import com.nortevia.entity.EvilSpiritPossessionHooks;
import com.nortevia.entity.SpiritInteractionHelper;
import com.nortevia.entity.WanderingSpiritEntity;
import com.nortevia.network.packet.SpiritPossessionParticlesS2CPacket;
import com.nortevia.registry.ModEntities;
import com.nortevia.spell.SpellWorldEffectManager;
import com.nortevia.spirit.SpiritLevelData;
import com.nortevia.spirit.SpiritPossessionData;

import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "imode", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SpiritInteractionEvents {
    /**
     * Chance per qualifying death, compared against a random float in [0, 1), so about one
     * qualifying death in twenty leaves a wandering spirit.
     */
    private static final float WANDERING_SPIRIT_CHANCE = 0.05F;
    /**
     * Key of a long in the spirit's persistent data holding the level time before which a further
     * player-hit blink is ignored.
     */
    private static final String PLAYER_HIT_BLINK_COOLDOWN_TAG = "iModeSpiritPlayerHitBlinkCooldown";

    private SpiritInteractionEvents() {
    }

    /**
     * Attack-stage check: a player's hit on a spirit is cancelled here after it triggers a blink,
     * and any other hit the helper refuses is cancelled as well; the damage-stage handler below
     * repeats the same checks.
     */
    @SubscribeEvent
    public static void preventUnrevealedSpiritAttack(LivingAttackEvent event) {
        if (handlePlayerSpiritHit(event.getEntity(), event.getSource().m_7639_())) {
            event.setCanceled(true);
            return;
        }

        if (!shouldAllowSpiritHit(event.getEntity(), event.getSource().m_7639_())) {
            event.setCanceled(true);
        }
    }

    /**
     * Gives a spirit or ghost its starting level when it joins a server level, but skips any
     * entity whose persistent data already holds the iModeSpiritLevel key, so a stored level is
     * not rerolled on later joins.
     */
    @SubscribeEvent
    public static void initializeSpiritLevel(EntityJoinLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)
                || !(event.getEntity() instanceof LivingEntity living)
                || !SpiritInteractionHelper.isSpiritOrGhost(living)
                || living.getPersistentData().m_128441_("iModeSpiritLevel")) {
            return;
        }

        SpiritLevelData.setLevel(living, SpiritLevelData.initialLevelForSpawn(level, living.m_20183_(), living.m_217043_()));
    }

    /**
     * Damage-stage twin of the attack check, which zeroes the amount as well as cancelling, so the
     * event carries no damage even if it is read after cancellation.
     */
    @SubscribeEvent
    public static void preventUnrevealedSpiritDamage(LivingHurtEvent event) {
        if (handlePlayerSpiritHit(event.getEntity(), event.getSource().m_7639_())) {
            event.setCanceled(true);
            event.setAmount(0.0F);
            return;
        }

        if (!shouldAllowSpiritHit(event.getEntity(), event.getSource().m_7639_())) {
            event.setCanceled(true);
            event.setAmount(0.0F);
        }
    }

    /**
     * A player hitting a spirit makes it blink away instead of taking the hit.
     */
    private static boolean handlePlayerSpiritHit(LivingEntity victim, Entity attacker) {
        // Returns true for any player attacker against a spirit or ghost, even on the client or
        // during the blink cooldown, so the hit is cancelled whether or not a blink actually
        // happens.
        if (!(attacker instanceof Player) || !SpiritInteractionHelper.isSpiritOrGhost(victim)) {
            return false;
        }

        // The blink reads level time and writes persistent data, so it runs only on the server
        // side.
        if (victim.m_9236_() instanceof ServerLevel level) {
            blinkSpiritAwayFromPlayer(level, victim);
        }
        return true;
    }

    private static void blinkSpiritAwayFromPlayer(ServerLevel level, LivingEntity spirit) {
        // A missing cooldown tag reads as 0, so a spirit that has never blinked is not on
        // cooldown.
        long now = level.m_46467_();
        if (spirit.getPersistentData().m_128454_(PLAYER_HIT_BLINK_COOLDOWN_TAG) > now) {
            return;
        }
        // The cooldown is set before any position is tried, so even a hit whose 32 tries all fail
        // blocks further blinks for the next 10 ticks of level time.
        spirit.getPersistentData().m_128356_(PLAYER_HIT_BLINK_COOLDOWN_TAG, now + 10L);

        Vec3 origin = spirit.m_20182_();
        // Up to 32 random candidates within 16 blocks horizontally and 6 vertically; random draws
        // of 0.75, 9 and 0.25 give an offset of (+8, +3, -8).
        for (int i = 0; i < 32; i++) {
            double x = origin.f_82479_ + (spirit.m_217043_().m_188500_() - 0.5D) * 32.0D;
            double y = origin.f_82480_ + spirit.m_217043_().m_188503_(13) - 6.0D;
            double z = origin.f_82481_ + (spirit.m_217043_().m_188500_() - 0.5D) * 32.0D;
            // Candidates within two blocks of the level's lowest or highest build height are
            // skipped, not clamped.
            if (y < level.m_141937_() + 2 || y > level.m_151558_() - 2) {
                continue;
            }

            // The first candidate the entity accepts ends the loop, and only then are phasing,
            // target clearing, particles and sound applied, so a search that fails every try
            // leaves the spirit in place with no effects.
            if (spirit.m_20984_(x, y, z, true)) {
                SpiritInteractionHelper.enableSpiritPhasing(spirit);
                // Dropping the target and stopping navigation keeps the mob from heading straight
                // back to the player it just left.
                if (spirit instanceof Mob mob) {
                    mob.m_6710_(null);
                    mob.m_21573_().m_26573_();
                }
                SpiritInteractionHelper.sendPossessionParticles(level,
                        SpiritPossessionParticlesS2CPacket.Kind.PORTAL,
                        spirit.m_20185_(),
                        spirit.m_20227_(0.5D),
                        spirit.m_20189_(),
                        28,
                        0.35D,
                        0.45D,
                        0.35D,
                        0.08D);
                level.m_5594_(null, spirit.m_20183_(), SoundEvents.f_11852_, SoundSource.HOSTILE, 0.65F, 1.65F);
                return;
            }
        }
    }

    /**
     * Non-spirit victims are never filtered. For spirits the helper decides, and witch sight
     * counts only for a server-side player attacker, so non-player or null attackers pass false.
     */
    private static boolean shouldAllowSpiritHit(LivingEntity victim, Entity attacker) {
        if (!SpiritInteractionHelper.isSpiritOrGhost(victim)) {
            return true;
        }

        boolean attackerHasWitchSight = attacker instanceof ServerPlayer player
                && SpellWorldEffectManager.hasWitchSight(player);
        return SpiritInteractionHelper.canHitSpirit(victim, attacker, attackerHasWitchSight);
    }

    /**
     * Registered at lowest priority so that it runs after other listeners of the death event.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void spawnWanderingSpiritOnDeath(LivingDeathEvent event) {
        LivingEntity dead = event.getEntity();
        if (!IModeFeatures.spiritsEnabled()
                || !(dead.m_9236_() instanceof ServerLevel level)
                || EvilSpiritPossessionHooks.isPossessionDeathHandled(dead)
                || !SpiritInteractionHelper.isPotentialWanderingSpiritSource(dead)
                || dead.m_217043_().m_188501_() >= WANDERING_SPIRIT_CHANCE) {
            return;
        }

        WanderingSpiritEntity spirit = ModEntities.WANDERING_SPIRIT.get().m_20615_(level);
        // If entity creation yields null, nothing spawns and no particles are sent.
        if (spirit == null) return;
        
        spirit.copyBodyFrom(dead);
        
        // The spirit starts a quarter of the body's height above the feet, but at least 0.1 up: a
        // body 1.8 tall gives 0.45 and one 0.2 tall gives 0.1. It keeps the body's yaw with zero
        // pitch.
        spirit.m_7678_(dead.m_20185_(), dead.m_20186_() + Math.max(0.1D, dead.m_20206_() * 0.25D),
                dead.m_20189_(), dead.m_146908_(), 0.0F);
        spirit.m_21530_();
        level.m_7967_(spirit);
        SpiritInteractionHelper.sendPossessionParticles(level,
                SpiritPossessionParticlesS2CPacket.Kind.SOUL,
                spirit.m_20185_(),
                spirit.m_20227_(0.5D),
                spirit.m_20189_(),
                38,
                0.45D,
                0.6D,
                0.45D,
                0.035D);
    }

    /**
     * A hypnotized spirit drifts toward its hypnotic candle on every tick. Otherwise, a spirit
     * whose candle-wander deadline is still in the future orbits the candle position stored in its
     * persistent data.
     */
    @SubscribeEvent
    public static void keepReleasedSpiritsNearCandles(LivingEvent.LivingTickEvent event) {
        if (!IModeFeatures.spiritsEnabled()) {
            return;
        }

        LivingEntity entity = event.getEntity();
        if (!(entity instanceof Mob mob) || !(mob.m_9236_() instanceof ServerLevel level)) {
            return;
        }

        if (!SpiritInteractionHelper.isSpiritOrGhost(mob)) {
            return;
        }
        if (SpiritLevelData.isHypnotized(mob)) {
            SpiritLevelData.driftTowardHypnoticCandle(mob);
            return;
        }

        // A missing deadline reads as 0, which counts as already passed, so the handler stops
        // here.
        long until = mob.getPersistentData().m_128454_("iModeSpiritCandleWanderUntil");
        if (until <= level.m_46467_()) {
            return;
        }
        // Repaths once every 20 ticks of the mob's age, or sooner when its current path has
        // finished, so a path still in progress is not replaced on every tick.
        if (mob.f_19797_ % 20 != 0 && !mob.m_21573_().m_26571_()) {
            return;
        }

        BlockPos candle = new BlockPos(
                mob.getPersistentData().m_128451_("iModeSpiritCandleWanderX"),
                mob.getPersistentData().m_128451_("iModeSpiritCandleWanderY"),
                mob.getPersistentData().m_128451_("iModeSpiritCandleWanderZ"));
        // The orbit radius is 2.5 plus up to 3 more, so between 2.5 and 5.5 blocks; a draw of 0.5
        // gives 4.0. The target is raised 0.6 and approached at speed 0.72.
        Vec3 point = SpiritInteractionHelper.orbitPointAround(candle, mob, 2.5D + mob.m_217043_().m_188500_() * 3.0D);
        mob.m_21573_().m_26519_(point.f_82479_, point.f_82480_ + 0.6D, point.f_82481_, 0.72D);
    }

    /**
     * Runs on each tick for every living entity in a server level. Spirits get phasing and
     * movement nudges on every tick but the light rules only on every 20th tick of their age.
     * Possessed non-spirit mobs check for stronger candles on the same 20-tick rhythm.
     */
    @SubscribeEvent
    public static void handleSpiritLightRules(LivingEvent.LivingTickEvent event) {
        if (!IModeFeatures.spiritsEnabled()) {
            return;
        }

        LivingEntity entity = event.getEntity();
        if (!(entity.m_9236_() instanceof ServerLevel level)) {
            return;
        }

        if (SpiritInteractionHelper.isSpiritOrGhost(entity)) {
            SpiritInteractionHelper.enableSpiritPhasing(entity);
            if (entity instanceof Mob mob) {
                // Within 6 blocks of the lowest build height, vertical motion is raised to at
                // least 0.1 upward, which keeps phasing spirits from sinking out of the world.
                if (entity.m_20186_() < level.m_141937_() + 6.0D) {
                    Vec3 motion = entity.m_20184_();
                    entity.m_20334_(motion.f_82479_, Math.max(0.1D, motion.f_82480_), motion.f_82481_);
                    entity.f_19812_ = true;
                }

                // A spirit with a target whose path has finished, or that is blocked horizontally,
                // phases toward the target instead of waiting on pathfinding.
                if (mob.m_5448_() != null && (mob.m_21573_().m_26571_() || mob.f_19862_)) {
                    SpiritInteractionHelper.phaseToward(mob, mob.m_5448_(), 0.85D);
                }
            }
            if (entity.f_19797_ % 20 != 0) {
                return;
            }

            handleFreeSpiritLightRules(level, entity);
            return;
        }

        // Possessed hosts that are not spirits themselves flee candles stronger than the highest
        // level among their possessing spirits.
        if (entity instanceof Mob mob && EvilSpiritPossessionHooks.hasPossession(entity) && entity.f_19797_ % 20 == 0) {
            BlockPos stronger = findNearestCandle(level, entity.m_20183_(),
                    state -> SpiritLevelData.candleIsStrongerThanLevel(state, hostMaxSpiritLevel(entity)));
            if (stronger != null) {
                moveAwayFrom(mob, Vec3.m_82512_(stronger), 0.82D);
            }
        }
    }

    /**
     * The order of steps matters. A hypnotized spirit does nothing, and fleeing a stronger candle
     * pre-empts every other action. Only after the shared cooldown has passed does the spirit
     * snuff one weaker candle or, failing that and at level 4 or more, break a nearby light block.
     */
    private static void handleFreeSpiritLightRules(ServerLevel level, LivingEntity spirit) {
        if (SpiritLevelData.isHypnotized(spirit)) {
            return;
        }

        int spiritLevel = SpiritLevelData.level(spirit);
        // Only mobs can be steered away, so a spirit that is not a mob goes straight to the
        // cooldown and extinguishing steps.
        if (spirit instanceof Mob mob) {
            BlockPos stronger = findNearestCandle(level, spirit.m_20183_(),
                    state -> SpiritLevelData.candleIsStrongerThanLevel(state, spiritLevel));
            if (stronger != null) {
                moveAwayFrom(mob, Vec3.m_82512_(stronger), 0.86D);
                return;
            }
        }

        long now = level.m_46467_();
        long cooldownUntil = spirit.getPersistentData().m_128454_("iModeSpiritLightCooldownUntil");
        if (cooldownUntil > now) {
            return;
        }

        BlockPos weakerCandle = findNearestCandle(level, spirit.m_20183_(),
                state -> SpiritLevelData.candleIsWeakerThanLevel(state, spiritLevel));
        // A successful extinguish sets a 160-tick cooldown, shorter than the 200 set after
        // breaking a light. A failed extinguish falls through to the light-breaking step.
        if (weakerCandle != null && SpiritLevelData.extinguishCandle(level, weakerCandle)) {
            spirit.getPersistentData().m_128356_("iModeSpiritLightCooldownUntil", now + 160L);
            SpiritInteractionHelper.sendPossessionParticles(level,
                    SpiritPossessionParticlesS2CPacket.Kind.SOUL_FIRE_FLAME,
                    weakerCandle.m_123341_() + 0.5D,
                    weakerCandle.m_123342_() + 0.8D,
                    weakerCandle.m_123343_() + 0.5D,
                    8,
                    0.15D,
                    0.15D,
                    0.15D,
                    0.01D);
            return;
        }

        if (spiritLevel >= 4) {
            BlockPos light = findNearestBreakableLight(level, spirit.m_20183_(), spiritLevel >= 8);
            if (light != null) {
                // The light block is destroyed with drops. When no light is found, no cooldown is
                // set, so the search repeats every 20 ticks.
                level.m_46961_(light, true);
                spirit.getPersistentData().m_128356_("iModeSpiritLightCooldownUntil", now + 200L);
            }
        }
    }

    /**
     * Level used for possessed hosts: the largest level among the host's possession records,
     * floored at 1. Records at levels 3 and 5 give 5, and no records give 1 whether or not a
     * possession count exists.
     */
    private static int hostMaxSpiritLevel(LivingEntity host) {
        int max = EvilSpiritPossessionHooks.totalPossessionCount(host) > 0 ? 1 : 0;
        for (CompoundTag record : SpiritPossessionData.hostRecords(host)) {
            max = Math.max(max, SpiritPossessionData.recordLevel(record));
        }
        return Math.max(1, max);
    }

    /**
     * Scans a 9 by 5 by 9 box of loaded positions and returns the closest candle that passes the
     * predicate within squared distance 16, which is 4 blocks. A corner at (4, 2, 4) has squared
     * distance 36 and is skipped. On a tie, the first position found is kept.
     */
    private static BlockPos findNearestCandle(ServerLevel level, BlockPos center,
                                              Predicate<BlockState> predicate) {
        BlockPos best = null;
        double bestDistance = Double.MAX_VALUE;
        for (BlockPos scan : BlockPos.m_121940_(center.m_7918_(-4, -2, -4), center.m_7918_(4, 2, 4))) {
            if (!level.m_46805_(scan)) {
                continue;
            }
            double distance = scan.m_123331_(center);
            if (distance > 16.0D) {
                continue;
            }
            BlockState state = level.m_8055_(scan);
            if (SpiritInteractionHelper.isCandleBlock(state) && predicate.test(state) && distance < bestDistance) {
                bestDistance = distance;
                // The scan position is copied because the box iteration reuses one mutable
                // position.
                best = scan.m_7949_();
            }
        }
        return best;
    }

    /**
     * Works like the candle search, but over an 11 by 5 by 11 box with no distance cap. It matches
     * the four blocks counted as torches, plus the block that the includeGlowstone flag adds,
     * which is passed for spirit level 8 and up.
     */
    private static BlockPos findNearestBreakableLight(ServerLevel level, BlockPos center, boolean includeGlowstone) {
        BlockPos best = null;
        double bestDistance = Double.MAX_VALUE;
        for (BlockPos scan : BlockPos.m_121940_(center.m_7918_(-5, -2, -5), center.m_7918_(5, 2, 5))) {
            if (!level.m_46805_(scan)) {
                continue;
            }
            BlockState state = level.m_8055_(scan);
            boolean torch = state.m_60713_(Blocks.f_50081_) || state.m_60713_(Blocks.f_50082_)
                    || state.m_60713_(Blocks.f_50139_) || state.m_60713_(Blocks.f_50140_);
            boolean glowstone = includeGlowstone && state.m_60713_(Blocks.f_50141_);
            if (!torch && !glowstone) {
                continue;
            }
            double distance = scan.m_123331_(center);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = scan.m_7949_();
            }
        }
        return best;
    }

    /**
     * Targets a point 6 blocks from the mob, directly away from the danger and 0.25 higher; with
     * the mob 3 blocks east of a candle centre, the target is 6 blocks further east. When the two
     * points nearly coincide (squared length below 0.0001), a random horizontal direction is used
     * so that there is still a direction to move in.
     */
    private static void moveAwayFrom(Mob mob, Vec3 danger, double speed) {
        Vec3 away = mob.m_20182_().m_82546_(danger);
        if (away.m_82556_() < 0.0001D) {
            away = new Vec3(mob.m_217043_().m_188500_() - 0.5D, 0.0D, mob.m_217043_().m_188500_() - 0.5D);
        }
        Vec3 target = mob.m_20182_().m_82549_(away.m_82541_().m_82490_(6.0D)).m_82520_(0.0D, 0.25D, 0.0D);
        mob.m_21573_().m_26519_(target.f_82479_, target.f_82480_, target.f_82481_, speed);
    }
}
