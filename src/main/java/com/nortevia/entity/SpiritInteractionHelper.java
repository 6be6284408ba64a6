/*
 * Static helpers for spirit entities: deciding what counts as a spirit, whether it can be seen or
 * hit, whether a mob can be possessed or is stopped by salt, finding nearby lights, candles and
 * water, and steering spirits through the world. Most checks first test concrete entity classes
 * and then fall back to substrings of the entity's registry path, so other entity types whose
 * names fit also qualify. The reveal state lives in the entity's persistent data: revealSpirit
 * writes an expiry game time, and isTemporarilyRevealed reads it and removes it once it has
 * passed. The block searches scan boxes of loaded positions and rank matches by squared distance.
 * correctFloatingSpiritAltitude combines the downward ground scan with the light search.
 */
package com.nortevia.entity;

import com.nortevia.block.SaltLineBlock;
import com.nortevia.config.IModeFeatures;
import com.nortevia.familiar.FamiliarData;
import com.nortevia.necromancy.NecromancyServantData;
import com.nortevia.network.IModeNetworking;
import com.nortevia.network.packet.SpiritPossessionParticlesS2CPacket;
import com.nortevia.potioncraft.PotioncraftingManager;
import com.nortevia.registry.ModDimensions;
import com.nortevia.spirit.SpiritIdentityRegistry;
import com.nortevia.spirit.SpiritLevelData;

import java.util.Locale;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.entity.monster.AbstractSkeleton;
import net.minecraft.world.entity.monster.Witch;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.raid.Raider;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Shared behaviour for evil spirits, witchy ghosts, wisps and wandering spirits.
 * Do not check only for {@code .spirit}; these entities also use {@code .ghost}.
 */
public final class SpiritInteractionHelper {

    /** Factor by which censer ranges are scaled. */
    public static final int CENSER_RANGE_MULTIPLIER = 10;

    /**
     * Holds only static members, so it is never instantiated.
     */
    private SpiritInteractionHelper() {}

    /**
     * Never returns less than 1: 3 blocks gives 30, while 0 or a negative input gives 1.
     */
    public static int scaledCenserRange(int blocks) {
        return Math.max(1, blocks * CENSER_RANGE_MULTIPLIER);
    }

    /** Duration of a candle ejection in ticks (~4 s). */
    public static final int CANDLE_EJECTION_TICKS = 80;
    /** Grace period in ticks for revealed spirits. */
    public static final int SPIRIT_REVEAL_GRACE_TICKS = 160;
    /**
     * Holds an absolute game time; the spirit stays visible up to and including that tick.
     */
    public static final String SPIRIT_REVEALED_UNTIL_TAG = "iModeSpiritRevealedUntil";
    /** Persistent-data keys for spirits wandering around a candle. */
    public static final String CANDLE_WANDER_UNTIL_TAG = "iModeSpiritCandleWanderUntil";
    /**
     * These three keys together with CANDLE_WANDER_UNTIL_TAG describe one wander episode: an
     * expiry time and the coordinates of the candle.
     */
    public static final String CANDLE_WANDER_X_TAG = "iModeSpiritCandleWanderX";
    public static final String CANDLE_WANDER_Y_TAG = "iModeSpiritCandleWanderY";
    public static final String CANDLE_WANDER_Z_TAG = "iModeSpiritCandleWanderZ";
    /**
     * The orbit key is grouped with a set of ritual coordinates stored under the X, Y and Z keys
     * that follow.
     */
    public static final String WITCHY_RITUAL_ORBIT_TAG = "iModeWitchyPossessionRitualOrbit";
    public static final String WITCHY_RITUAL_X_TAG = "iModeWitchyPossessionRitualX";
    public static final String WITCHY_RITUAL_Y_TAG = "iModeWitchyPossessionRitualY";
    public static final String WITCHY_RITUAL_Z_TAG = "iModeWitchyPossessionRitualZ";
    public static final String NO_WANDERING_SPIRIT_SOURCE_TAG = "iModeNoWanderingSpiritSpawn";
    /**
     * Horizontal half-width of the light search box; its vertical half-height is fixed at 6 in
     * findNearestCandleOrLight.
     */
    private static final int LIGHT_SEARCH_RADIUS = 16;
    /**
     * Horizontal half-width of the water search; the vertical half-height is 8.
     */
    private static final int WATER_SEARCH_RADIUS = 32;

    /**
     * The class checks cover the mod's own four types. Any other type matches when its registry
     * path contains "spirit", "ghost" or "wisp". A missing key becomes an empty path, which
     * matches nothing.
     */
    public static boolean isSpiritOrGhost(Entity entity) {
        if (entity instanceof EvilSpiritEntity || entity instanceof WitchyGhostEntity
                || entity instanceof WispEntity || entity instanceof WanderingSpiritEntity) return true;
        ResourceLocation rl = BuiltInRegistries.f_256780_.m_7981_(entity.m_6095_());
        String path = rl == null ? "" : rl.m_135815_();
        return path.contains("spirit") || path.contains("ghost") || path.contains("wisp");
    }

    /**
     * Entity types that are spirit-like but handled separately from ordinary spirits and ghosts.
     */
    public static boolean isSpecialSpiritLike(Entity entity) {
        // Compares the whole lower-cased path and ignores the namespace, so "allay" matches while
        // a path such as "allay_king" does not.
        if (entity == null) return false;
        ResourceLocation key = BuiltInRegistries.f_256780_.m_7981_(entity.m_6095_());
        String path = key == null ? "" : key.m_135815_().toLowerCase(Locale.ROOT);
        return path.equals("allay") || path.equals("ghast") || path.equals("phantom")
                || path.equals("good_fairy") || path.equals("evil_fairy") || path.equals("dark_fairy");
    }

    /**
     * Only EvilSpiritEntity counts, even though ghosts, wisps and wandering spirits also pass
     * isSpiritOrGhost.
     */
    public static boolean isHostileSpiritOrGhost(Entity entity) {
        return entity instanceof EvilSpiritEntity;
    }

    /**
     * The namespace-and-path test catches any "imode" dimension whose path contains "dungeon",
     * even when ModDimensions.isDungeon reports false.
     */
    public static boolean isDungeonDimension(Level level) {
        ResourceLocation dimension = level.m_46472_().m_135782_();
        return ModDimensions.isDungeon(level)
                || ("imode".equals(dimension.m_135827_()) && dimension.m_135815_().contains("dungeon"));
    }

    public static boolean isSpiritRevealingHerb(PotioncraftingManager.Herb herb) {
        return herb == PotioncraftingManager.Herb.MUGWORT;
    }

    /**
     * The caller passes an absolute expiry, for example the current game time plus
     * SPIRIT_REVEAL_GRACE_TICKS. Entities that are not spirits are left untouched.
     */
    public static void revealSpirit(LivingEntity spirit, long untilGameTime) {
        if (!isSpiritOrGhost(spirit)) return;
        spirit.getPersistentData().m_128356_(SPIRIT_REVEALED_UNTIL_TAG, untilGameTime);
    }

        /**
         * The packet goes to clients within 64 blocks of the block that contains the given point;
         * every particle parameter is passed through unchanged.
         */
        public static void sendPossessionParticles(ServerLevel level,
                                                SpiritPossessionParticlesS2CPacket.Kind kind,
                                                double x, double y, double z,
                                                int count,
                                                double spreadX, double spreadY, double spreadZ,
                                                double speed) {
        IModeNetworking.sendToAllNear(level, BlockPos.m_274561_(x, y, z), 64.0,
            new SpiritPossessionParticlesS2CPacket(
                kind, x, y, z, count, spreadX, spreadY, spreadZ, speed));
    }

    /**
     * A missing tag reads as 0 and means not revealed. With an expiry of 1000 the spirit is
     * revealed at tick 1000; at tick 1001 the tag is removed and the method returns false, so this
     * check also cleans up stale data.
     */
    public static boolean isTemporarilyRevealed(LivingEntity spirit) {
        long until = spirit.getPersistentData().m_128454_(SPIRIT_REVEALED_UNTIL_TAG);
        if (until <= 0) return false;
        if (spirit.m_9236_().m_46467_() <= until) return true;
        spirit.getPersistentData().m_128473_(SPIRIT_REVEALED_UNTIL_TAG);
        return false;
    }

    /**
     * Special spirit-like mobs and non-spirits are always visible. A real spirit is visible only
     * in a dungeon dimension, to a viewer with witch sight, while temporarily revealed, or to
     * itself.
     */
    public static boolean isSpiritVisibleToViewer(LivingEntity entity, @Nullable LivingEntity viewer,
                                                  boolean witchSight) {
        if (isSpecialSpiritLike(entity)) return true;
        if (!isSpiritOrGhost(entity)) return true;
        return isDungeonDimension(entity.m_9236_()) || witchSight || isTemporarilyRevealed(entity)
                || viewer == entity;
    }

    /**
     * A source that is not a LivingEntity becomes a null viewer, so the self-view case can never
     * apply to it; only witch sight, a dungeon dimension or a reveal makes the spirit hittable.
     */
    public static boolean canHitSpirit(LivingEntity target, @Nullable Entity source, boolean sourceHasWitchSight) {
        if (!isSpiritOrGhost(target)) return true;
        LivingEntity attacker = source instanceof LivingEntity living ? living : null;
        return isSpiritVisibleToViewer(target, attacker, sourceHasWitchSight);
    }

    /**
     * Turns off block collision and gravity and clears the accumulated fall distance, so the
     * spirit drifts through walls without taking fall damage.
     */
    public static void enableSpiritPhasing(LivingEntity spirit) {
        if (!isSpiritOrGhost(spirit)) return;
        spirit.f_19794_ = true;
        spirit.m_20242_(true);
        spirit.f_19789_ = 0.0f;
    }

    public static void phaseToward(Mob spirit, Entity target, double speed) {
        if (spirit == null || target == null || !spirit.m_6084_() || !isSpiritOrGhost(spirit)) return;
        enableSpiritPhasing(spirit);
        // Living targets are approached at eye height and other entities at their position.
        Vec3 goal = target instanceof LivingEntity living ? living.m_146892_() : target.m_20182_();
        Vec3 toGoal = goal.m_82546_(spirit.m_20182_());
        double distance = toGoal.m_82553_();
        // Within 0.05 blocks the spirit stops instead of dividing by a near-zero distance and
        // jittering around the goal.
        if (distance < 0.05) {
            spirit.m_20256_(Vec3.f_82478_);
            return;
        }
        // The step is clamped to 0.08–0.28 per tick: speed 1.0 gives 0.14, speed 3.0 gives 0.42
        // capped to 0.28, and speed 0.2 gives 0.028 raised to 0.08.
        double step = Math.min(0.28, Math.max(0.08, speed * 0.14));
        // Rescales the offset to a vector of length step pointing at the goal.
        Vec3 desired = toGoal.m_82490_(step / distance);
        Vec3 current = spirit.m_20184_();
        // Blends the old and new velocity; the vertical axis keeps only 35% of its old velocity
        // against 45% horizontally, so height corrects faster than heading.
        spirit.m_20334_(current.f_82479_ * 0.45 + desired.f_82479_ * 0.55,
                current.f_82480_ * 0.35 + desired.f_82480_ * 0.65,
                current.f_82481_ * 0.45 + desired.f_82481_ * 0.55);
        // Flags the motion as changed so the new velocity is pushed to clients.
        spirit.f_19812_ = true;
    }

    /**
     * Fails at once when possession is disabled in the config. A host must be a living, non-player
     * Mob that is not a spirit, fairy, familiar, necromantic body, possessed sword, merchant or
     * undead-like host. It must also hold fewer than 3 possessions: a mob with 2 can take one
     * more, a mob with 3 cannot.
     */
    public static boolean canBePossessedBySpirit(LivingEntity target) {
        if (!IModeFeatures.possessionEnabled()) return false;
        return target instanceof Mob
                && target.m_6084_()
                && !(target instanceof Player)
                && !isSpiritOrGhost(target)
                && !isSpecialSpiritLike(target)
                && !(target instanceof GoodFairyEntity) && !(target instanceof EvilFairyEntity)
                && !FamiliarData.isFamiliar(target) && !NecromancyServantData.isNecromanticBody(target)
                && !(target instanceof PossessedSwordEntity) && !(target instanceof MysteriousMerchantEntity)
                && !isUndeadPossessionHost(target)
                && EvilSpiritPossessionHooks.totalPossessionCount(target) < 3;
    }

    /**
     * Each spirit-specific variant delegates to canBePossessedBySpirit, so all four kinds follow
     * the same rules.
     */
    public static boolean canBePossessedByEvilSpirit(Mob living) {
        return canBePossessedBySpirit(living);
    }

        public static boolean canBePossessedByWisp(LivingEntity target) {
        return canBePossessedBySpirit(target);
    }

        public static boolean canBePossessedByWitchyGhost(LivingEntity target) {
        return canBePossessedBySpirit(target);
    }

        public static boolean canBePossessedByWanderingSpirit(LivingEntity target) {
        return canBePossessedBySpirit(target);
    }

    /**
     * Checks vanilla humanoid classes first, then lower-cased registry path substrings; a path
     * such as "zombie_villager" matches through "villager".
     */
    private static boolean isHumanoid(LivingEntity entity) {
        if (entity instanceof AbstractVillager || entity instanceof Raider || entity instanceof Witch
                || entity instanceof Zombie || entity instanceof AbstractSkeleton) return true;
        ResourceLocation key = BuiltInRegistries.f_256780_.m_7981_(entity.m_6095_());
        String path = key == null ? "" : key.m_135815_().toLowerCase(Locale.ROOT);
        return path.contains("villager") || path.contains("illager") || path.contains("witch")
                || path.contains("gnome") || path.contains("knight") || path.contains("barbarian")
                || path.contains("samurai") || path.contains("werewolf") || path.contains("humanoid");
    }

    /**
     * Order matters here. A hostile possession blocks the mob even if it is a wisp or ghost. The
     * three friendly spirit types and werewolves pass before the SALT_BLOCKED tag is consulted, so
     * the tag cannot block them.
     */
    public static boolean isBlockedBySalt(LivingEntity entity) {
        if (EvilSpiritPossessionHooks.hasHostilePossession(entity)) return true;
        if (entity instanceof WispEntity || entity instanceof WitchyGhostEntity
                || entity instanceof WanderingSpiritEntity) return false;
        if (entity instanceof WerewolfEntity) return false;
        if (entity.m_6095_().m_204039_(MobAlignment.SALT_BLOCKED)) return true;
        // Mobs of this MobType are blocked whatever their class or tags.
        if (entity.m_6336_() == MobType.f_21641_) return true;
        if (entity instanceof EvilSpiritEntity || entity instanceof EvilFairyEntity
                || entity instanceof PossessedSwordEntity) return true;
        // A missing "iModeDemon" flag reads as false, so untagged mobs pass the salt.
        return entity.getPersistentData().m_128471_("iModeDemon");
    }

    /**
     * Matches the candle block tag or any block whose path contains "candle", such as
     * "candle_cake", whether lit or not.
     */
    public static boolean isCandleBlock(BlockState state) {
        if (state.m_204336_(BlockTags.f_144265_)) return true;
        ResourceLocation key = BuiltInRegistries.f_256975_.m_7981_(state.m_60734_());
        return key != null && key.m_135815_().contains("candle");
    }

    /**
     * Candles count only when SpiritLevelData reports them lit. Other blocks match on path
     * substrings, so "soul_lantern" and "wall_torch" also qualify.
     */
    public static boolean isPreferredSpiritLight(BlockState state) {
        if (isCandleBlock(state)) return SpiritLevelData.isLitCandle(state);
        ResourceLocation key = BuiltInRegistries.f_256975_.m_7981_(state.m_60734_());
        if (key == null) return false;
        String path = key.m_135815_();
        return path.contains("lantern") || path.contains("campfire") || path.contains("torch");
    }

    public static boolean isSaltLine(BlockState state) {
        return state.m_60734_() instanceof SaltLineBlock;
    }

    /**
     * Counts only lit candles within the horizontal radius and 3 blocks up or down.
     */
    public static boolean isNearCandle(LivingEntity entity, int radius) {
        return findNearestCandle(entity.m_9236_(), entity.m_20183_(), radius) != null;
    }

    public static double evilBuffCandlePenalty(LivingEntity entity) { return 0.0; }

    /**
     * Finds the nearest lit candle within the given horizontal radius.
     */
    @Nullable
    public static BlockPos findNearestCandle(Level level, BlockPos origin, int radius) {
        // Scans a box 2·radius+1 wide and 7 tall around the origin.
        return findNearestBlock(level, origin, radius, 3,
                SpiritLevelData::isLitCandle);
    }

    /**
     * Finds the nearest water block within {@link #WATER_SEARCH_RADIUS}.
     */
    @Nullable
    public static BlockPos findNearestWater(Level level, BlockPos origin) {
        // Tests the block's fluid state, so waterlogged blocks count as water too.
        return findNearestBlock(level, origin, WATER_SEARCH_RADIUS, 8,
                state -> state.m_60819_().m_205070_(FluidTags.f_13131_));
    }

    /**
     * Returns the nearest preferred light (lit candle, lantern, campfire or torch), or any other
     * light-emitting block as the fallback.
     */
    @Nullable
    public static BlockPos findNearestCandleOrLight(Level level, BlockPos origin) {
        // A spirit level of 0 turns off the candle-strength filter.
        return findNearestCandleOrLight(level, origin, 0);
    }

    /** Finds the best light source. If a spirit level is supplied, candles stronger than it are skipped. */
    @Nullable
    public static BlockPos findNearestCandleOrLight(Level level, BlockPos origin, int spiritLevel) {
        // Tracks preferred lights and plain light emitters separately so that they can be ranked
        // by category first.
        BlockPos nearestPreferred = null;
        BlockPos nearestFallback = null;
        double preferredDistance = Double.MAX_VALUE;
        double fallbackDistance = Double.MAX_VALUE;
        for (BlockPos pos : BlockPos.m_121940_(origin.m_7918_(-LIGHT_SEARCH_RADIUS, -6, -LIGHT_SEARCH_RADIUS),
                origin.m_7918_(LIGHT_SEARCH_RADIUS, 6, LIGHT_SEARCH_RADIUS))) {
            // Positions in unloaded chunks are skipped rather than read.
            if (!level.m_46805_(pos)) continue;
            BlockState state = level.m_8055_(pos);
            boolean preferred = isPreferredSpiritLight(state);
            // Non-preferred blocks must emit light. An unlit candle is not preferred and emits
            // nothing, so it is skipped.
            if (!preferred && state.getLightEmission(level, pos) <= 0) continue;
            if (spiritLevel > 0 && isCandleBlock(state) && SpiritLevelData.candleIsStrongerThanLevel(state, spiritLevel)) continue;
            // Squared distance is enough, because values are only compared with each other.
            double distance = pos.m_123331_(origin);
            if (preferred && distance < preferredDistance) {
                preferredDistance = distance;
                // An immutable copy is needed because the box iterator reuses a single mutable
                // position.
                nearestPreferred = pos.m_7949_();
            } else if (!preferred && distance < fallbackDistance) {
                fallbackDistance = distance;
                nearestFallback = pos.m_7949_();
            }
        }
        // A preferred light wins even when it is farther away: a torch 10 blocks off beats
        // glowstone 2 blocks off.
        return nearestPreferred != null ? nearestPreferred : nearestFallback;
    }

    /**
     * Steers spirits floating high above the ground back toward a nearby light or the ground. When no
     * ground is found below, they are nudged gently downward instead.
     */
    public static void correctFloatingSpiritAltitude(Mob spirit) {
        // Runs only on the server and only on ticks divisible by 20.
        if (spirit.m_9236_().m_5776_() || !isSpiritOrGhost(spirit)) return;
        if ((spirit.f_19797_ % 20) != 0) return;
        // Scans the spirit's own column at most 72 blocks down.
        BlockPos ground = findSolidGroundBelow(spirit.m_9236_(), spirit.m_20183_(), 72);
        if (ground == null) {
            // No loaded floor in the searched column: descend gently while well above the minimum build height.
            if (spirit.m_20186_() > spirit.m_9236_().m_141937_() + 32) {
                spirit.m_20256_(spirit.m_20184_().m_82520_(0, -0.08, 0));
                spirit.f_19812_ = true;
            }
            return;
        }
        // The top surface of the ground block is one block above its position.
        double groundTop = ground.m_123342_() + 1.0;
        double floating = spirit.m_20186_() - groundTop;
        // Spirits 18 blocks or less above the ground are left alone.
        if (floating <= 18.0) return;

        // Searches for a light around a point 3 blocks above the ground. A light is used only if
        // it lies within 12 blocks vertically of the ground; the target is then 1.5 above the
        // light's center, otherwise 3 above the ground's center.
        BlockPos light = findNearestCandleOrLight(spirit.m_9236_(), ground.m_6630_(3));
        Vec3 destination = light != null && Math.abs(light.m_123342_() - ground.m_123342_()) <= 12
                ? Vec3.m_82512_(light).m_82520_(0, 1.5, 0)
                : Vec3.m_82512_(ground).m_82520_(0, 3.0, 0);
        // Starts navigation to the destination at speed factor 0.82.
        spirit.m_21573_().m_26519_(destination.f_82479_, destination.f_82480_, destination.f_82481_, 0.82);

        // Far above the ground: every 100 ticks, move down to just above it if that space is clear.
        if (floating > 64.0 && (spirit.f_19797_ % 100) == 0) {
            double safeY = groundTop + 5.0;
            if (spirit.m_9236_().m_45756_(spirit, spirit.m_20191_()
                    .m_82386_(0, safeY - spirit.m_20186_(), 0))) {
                spirit.m_6021_(spirit.m_20185_(), safeY, spirit.m_20189_());
                spirit.m_21573_().m_26573_();
            }
        }
    }

    @Nullable
    private static BlockPos findSolidGroundBelow(Level level, BlockPos origin, int range) {
        // The lower bound is clamped to the level's minimum build height.
        int minY = Math.max(level.m_141937_(), origin.m_123342_() - range);
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos(origin.m_123341_(), origin.m_123342_(), origin.m_123343_());
        for (int y = origin.m_123342_(); y >= minY; --y) {
            cursor.m_122178_(origin.m_123341_(), y, origin.m_123343_());
            if (!level.m_46805_(cursor)) continue;
            BlockState state = level.m_8055_(cursor);
            // The scan starts at the origin block itself and returns the first loaded block with a
            // sturdy top face.
            if (state.m_60783_(level, cursor, Direction.UP)) return cursor.m_7949_();
        }
        return null;
    }

    /**
     * The box is inclusive. Ties keep the first position found, because only a strictly smaller
     * distance replaces the best.
     */
    @Nullable
    private static BlockPos findNearestBlock(Level level, BlockPos origin, int radius, int vertical,
                                             Predicate<BlockState> predicate) {
        BlockPos nearest = null;
        double best = Double.MAX_VALUE;
        for (BlockPos pos : BlockPos.m_121940_(origin.m_7918_(-radius, -vertical, -radius),
                origin.m_7918_(radius, vertical, radius))) {
            if (!level.m_46805_(pos)) continue;
            BlockState state = level.m_8055_(pos);
            if (!predicate.test(state)) continue;
            double distance = pos.m_123331_(origin);
            if (distance < best) {
                best = distance;
                nearest = pos.m_7949_();
            }
        }
        return nearest;
    }

    /**
     * Picks a point on a circle around the center, turned a random amount in a random direction from
     * the entity's current angle.
     */
    public static Vec3 orbitPointAround(BlockPos center, LivingEntity spirit, double radius) {
        // atan2(dz, dx) gives the spirit's current angle around the block center; if the result is
        // NaN, a random angle is used instead.
        double currentAngle = Math.atan2(spirit.m_20189_() - (center.m_123343_() + 0.5),
                spirit.m_20185_() - (center.m_123341_() + 0.5));
        if (Double.isNaN(currentAngle)) currentAngle = spirit.m_217043_().m_188500_() * Math.PI * 2.0;
        double direction = spirit.m_217043_().m_188499_() ? 1.0 : -1.0;
        // Turns 0.75 to 1.6 radians in a random direction; the point sits at the center block's
        // mid-height.
        double angle = currentAngle + direction * (0.75 + spirit.m_217043_().m_188500_() * 0.85);
        return new Vec3(center.m_123341_() + 0.5 + Math.cos(angle) * radius,
                center.m_123342_() + 0.5,
                center.m_123343_() + 0.5 + Math.sin(angle) * radius);
    }

    public static void applyCandleSlow(LivingEntity entity) {}

    /**
     * Delegates entirely to SpiritIdentityRegistry.
     */
    public static boolean isPotentialWanderingSpiritSource(LivingEntity entity) {
        return SpiritIdentityRegistry.isValidNormalSpiritSource(entity);
    }

    private static boolean isUndeadWanderingSpiritSource(LivingEntity entity) {
        if (entity.m_6336_() == MobType.f_21641_ || entity instanceof Zombie
                || entity instanceof AbstractSkeleton) return true;
        ResourceLocation key = BuiltInRegistries.f_256780_.m_7981_(entity.m_6095_());
        // Uses the full "namespace:path" key plus the class name, so "minecraft:zombie_villager"
        // matches through "zombie".
        String path = key == null ? "" : key.toString().toLowerCase(Locale.ROOT);
        String className = entity.getClass().getName().toLowerCase(Locale.ROOT);
        return containsUndeadName(path) || containsUndeadName(className);
    }

    /**
     * Plain substring tests, so "wither_skeleton" matches twice and "stray" also matches inside
     * longer words.
     */
    private static boolean containsUndeadName(String value) {
        return value.contains("undead") || value.contains("zombie") || value.contains("skeleton")
                || value.contains("wither") || value.contains("stray") || value.contains("husk")
                || value.contains("drowned");
    }

    /**
     * Extends the undead name tests with "phantom" and "zombified". "zombified_piglin" needs the
     * latter because it does not contain "zombie".
     */
    private static boolean isUndeadPossessionHost(LivingEntity entity) {
        if (entity.m_6336_() == MobType.f_21641_) return true;
        ResourceLocation key = BuiltInRegistries.f_256780_.m_7981_(entity.m_6095_());
        String path = key == null ? "" : key.toString().toLowerCase(Locale.ROOT);
        String className = entity.getClass().getName().toLowerCase(Locale.ROOT);
        return containsUndeadName(path) || containsUndeadName(className)
                || path.contains("phantom") || path.contains("zombified")
                || className.contains("phantom") || className.contains("zombified");
    }

    public static double possessedMoveSpeed(Mob host, double baseSpeed) {
        return baseSpeed;
    }
}
