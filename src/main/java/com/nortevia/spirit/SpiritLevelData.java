/*
 * Keeps a spirit's level (1 to 10), age, hypnosis timer and recent-host cooldown in its persistent
 * data tag, and maps levels to candle bands. A spirit's first level comes from
 * initialLevelForSource or initialLevelForSpawn, and tickAging then raises it once per 2400 ticks
 * of age; because age is lifted to the floor of the current level, aging never lowers a level.
 * hypnotizeNearCandle records a candle target and a host cooldown, after which
 * driftTowardHypnoticCandle steers the mob each call while isHypnotized holds and the candle's
 * band matches the spirit's level, cancelling the drift otherwise. Bands are 1 for plain or white,
 * 2 for red and 3 for black candles, and 0 for anything unlit or unlisted.
 */
package com.nortevia.spirit;

import com.nortevia.difficulty.DifficultyZoneManager;
import com.nortevia.entity.SpiritInteractionHelper;
import com.nortevia.entity.WanderingSpiritEntity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.CandleBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public final class SpiritLevelData {
    /**
     * Keys in the entity's persistent data; the candle target keys written during hypnosis are
     * spelled out inline instead of as constants.
     */
    public static final String LEVEL_TAG = "iModeSpiritLevel";
    public static final String AGE_TICKS_TAG = "iModeSpiritAgeTicks";
    public static final String HYPNOTIZED_UNTIL_TAG = "iModeSpiritHypnotizedUntil";
    public static final String LIGHT_COOLDOWN_TAG = "iModeSpiritLightCooldownUntil";
    public static final String RECENT_HOST_UUID_TAG = "iModeSpiritRecentHostUuid";
    public static final String RECENT_HOST_COOLDOWN_UNTIL_TAG = "iModeSpiritRecentHostCooldownUntil";

    public static final int MIN_LEVEL = 1;
    public static final int MAX_LEVEL = 10;
    public static final int CANDLE_RANGE = 4;
    public static final int HYPNOTIZED_TICKS = 80;
    public static final int SAME_HOST_COOLDOWN_TICKS = 200;
    /**
     * Level n is earned at age (n - 1) * 2400 ticks, so level 10 is reached at 21600 ticks.
     */
    private static final int LEVEL_UP_INTERVAL_TICKS = 2400;

    private SpiritLevelData() {
    }

    public static int level(LivingEntity spirit) {
        if (spirit == null) {
            return MIN_LEVEL;
        }
        return level(spirit.getPersistentData());
    }

    /**
     * A missing key reads as level 1, and stored values are clamped, so 0 reads as 1 and 14 as 10.
     */
    public static int level(CompoundTag data) {
        if (data == null || !data.m_128441_(LEVEL_TAG)) {
            return MIN_LEVEL;
        }
        return clamp(data.m_128451_(LEVEL_TAG));
    }

    public static void setLevel(LivingEntity spirit, int level) {
        if (spirit != null) {
            spirit.getPersistentData().m_128405_(LEVEL_TAG, clamp(level));
        }
    }

    public static void setLevel(CompoundTag data, int level) {
        if (data != null) {
            data.m_128405_(LEVEL_TAG, clamp(level));
        }
    }

    /**
     * Does nothing on the client side and returns false there, so age only advances on the server.
     */
    public static boolean tickAging(LivingEntity spirit) {
        if (spirit == null || spirit.m_9236_().m_5776_()) {
            return false;
        }
        return tickAging(spirit.getPersistentData());
    }

    /**
     * Returns true only when this tick changed the level. Example: level 3 with age 100 has floor
     * 4800, so age becomes 4801 and the earned level 1 + 4801 / 2400 = 3 changes nothing; at age
     * 7200 the earned level 4 is stored and true is returned.
     */
    public static boolean tickAging(CompoundTag data) {
        if (data == null) {
            return false;
        }

        int before = level(data);
        int age = data.m_128451_(AGE_TICKS_TAG) + 1;
        int minimumAge = ageFloorForLevel(before);
        // A spirit given a higher level at spawn or release would otherwise have too small an age;
        // jumping to the floor keeps the earned level from lagging behind the stored one.
        if (age < minimumAge) {
            age = minimumAge + 1;
        }
        data.m_128405_(AGE_TICKS_TAG, age);

        int earnedLevel = clamp(MIN_LEVEL + age / LEVEL_UP_INTERVAL_TICKS);
        if (earnedLevel > before) {
            data.m_128405_(LEVEL_TAG, earnedLevel);
        } else if (!data.m_128441_(LEVEL_TAG)) {
            data.m_128405_(LEVEL_TAG, MIN_LEVEL);
        }
        return level(data) != before;
    }

    /**
     * For example, level 4 gives (4 - 1) * 2400 = 7200 ticks.
     */
    public static int ageFloorForLevel(int level) {
        return (clamp(level) - MIN_LEVEL) * LEVEL_UP_INTERVAL_TICKS;
    }

    /**
     * Minor spirit sources start at a random level from 1 to 3. Others take the zone roll, raised
     * to at least 3 for a health value of 200 or more and to at least 2 for 80 or more.
     */
    public static int initialLevelForSource(LivingEntity source) {
        if (source == null) {
            return MIN_LEVEL;
        }
        if (SpiritIdentityRegistry.isMinorSpiritSource(source)) {
            return MIN_LEVEL + source.m_217043_().m_188503_(3);
        }
        // Outside a server level the zone roll is skipped and the base is level 1.
        int zoneLevel = source.m_9236_() instanceof ServerLevel serverLevel
                ? initialLevelForSpawn(serverLevel, source.m_20183_(), source.m_217043_())
                : MIN_LEVEL;
        float health = source.m_21233_();
        if (health >= 200.0F) {
            return Math.max(zoneLevel, 3);
        }
        if (health >= 80.0F) {
            return Math.max(zoneLevel, 2);
        }
        return zoneLevel;
    }

    /**
     * Each zone range maps to a level span, for example zone 5 gives 4 plus a roll below 4, so 4
     * to 7; zones up to 2 give 1 to 3 and zones above 8 give 8 to 10.
     */
    public static int initialLevelForSpawn(ServerLevel level, BlockPos pos, RandomSource random) {
        int zone = DifficultyZoneManager.getZone(level, pos);
        int min;
        int max;
        if (zone <= 2) {
            min = 1;
            max = 3;
        } else if (zone <= 4) {
            min = 2;
            max = 5;
        } else if (zone <= 6) {
            min = 4;
            max = 7;
        } else if (zone <= 8) {
            min = 6;
            max = 9;
        } else {
            min = 8;
            max = 10;
        }
        RandomSource safeRandom = random == null ? level.f_46441_ : random;
        // Math.max keeps the random bound at least 1, and a null random falls back to the level's
        // own.
        return clamp(min + safeRandom.m_188503_(Math.max(1, max - min + 1)));
    }

    /**
     * Scales linearly with the clamped level, from 0.03 at level 1 to 0.30 at level 10.
     */
    public static double multiplier(int level) {
        return clamp(level) * 0.03D;
    }

    public static String displayPrefix(CompoundTag record) {
        return "Level " + level(record);
    }

    /**
     * Reading an expired timer also removes its key; a game time equal to the stored tick still
     * counts as hypnotized.
     */
    public static boolean isHypnotized(LivingEntity spirit) {
        if (spirit == null) {
            return false;
        }
        long until = spirit.getPersistentData().m_128454_(HYPNOTIZED_UNTIL_TAG);
        if (until <= 0L) {
            return false;
        }
        if (spirit.m_9236_().m_46467_() > until) {
            spirit.getPersistentData().m_128473_(HYPNOTIZED_UNTIL_TAG);
            return false;
        }
        return true;
    }

    /**
     * Both hypnosis and wander timers end 80 ticks from now, and the previous host is blocked for
     * 200 ticks; the mob's current path is stopped and its motion zeroed.
     */
    public static void hypnotizeNearCandle(Mob spirit, LivingEntity previousHost, BlockPos candle) {
        if (spirit == null || candle == null) {
            return;
        }
        long now = spirit.m_9236_().m_46467_();
        CompoundTag data = spirit.getPersistentData();
        data.m_128356_(HYPNOTIZED_UNTIL_TAG, now + HYPNOTIZED_TICKS);
        data.m_128356_("iModeSpiritCandleWanderUntil", now + HYPNOTIZED_TICKS);
        data.m_128405_("iModeSpiritCandleWanderX", candle.m_123341_());
        data.m_128405_("iModeSpiritCandleWanderY", candle.m_123342_());
        data.m_128405_("iModeSpiritCandleWanderZ", candle.m_123343_());
        if (previousHost != null) {
            data.m_128362_(RECENT_HOST_UUID_TAG, previousHost.m_20148_());
            data.m_128356_(RECENT_HOST_COOLDOWN_UNTIL_TAG, now + SAME_HOST_COOLDOWN_TICKS);
        }
        spirit.m_21573_().m_26573_();
        spirit.m_20334_(0.0D, 0.0D, 0.0D);
    }

    /**
     * Returns true while it is steering the mob and false once hypnosis has ended, no target is
     * stored, or the drift was just cancelled.
     */
    public static boolean driftTowardHypnoticCandle(Mob spirit) {
        if (spirit == null || spirit.m_9236_().m_5776_() || !isHypnotized(spirit)) {
            return false;
        }
        CompoundTag data = spirit.getPersistentData();
        if (!data.m_128441_("iModeSpiritCandleWanderX")) {
            return false;
        }
        BlockPos candle = new BlockPos(
                data.m_128451_("iModeSpiritCandleWanderX"),
                data.m_128451_("iModeSpiritCandleWanderY"),
                data.m_128451_("iModeSpiritCandleWanderZ"));
        // The target is dropped when the position fails the level's check or the block there is no
        // longer a lit candle in the spirit's band.
        if (!spirit.m_9236_().m_46805_(candle)
                || !candleSupportsLevel(spirit.m_9236_().m_8055_(candle), level(spirit))) {
            cancelHypnoticDrift(spirit);
            return false;
        }

        spirit.m_21573_().m_26573_();
        Vec3 target = Vec3.m_82512_(candle).m_82520_(0.0D, 0.55D, 0.0D);
        Vec3 delta = target.m_82546_(spirit.m_20182_());
        // 0.36 is a squared distance, so the mob moves at 0.05 per tick toward a point 0.55 above
        // the block center until it is within 0.6 blocks, then holds still.
        if (delta.m_82556_() > 0.36D) {
            spirit.m_20256_(delta.m_82541_().m_82490_(0.05D));
        } else {
            spirit.m_20256_(Vec3.f_82478_);
        }
        spirit.f_19812_ = true;
        spirit.f_19789_ = 0.0F;
        return true;
    }

    /**
     * Hypnosis is kept for 20 more ticks, while removing the X key makes the drift stop on its
     * next call.
     */
    private static void cancelHypnoticDrift(Mob spirit) {
        CompoundTag data = spirit.getPersistentData();
        long safetyUntil = spirit.m_9236_().m_46467_() + 20L;
        data.m_128356_(HYPNOTIZED_UNTIL_TAG, safetyUntil);
        data.m_128473_("iModeSpiritCandleWanderUntil");
        data.m_128473_("iModeSpiritCandleWanderX");
        data.m_128473_("iModeSpiritCandleWanderY");
        data.m_128473_("iModeSpiritCandleWanderZ");
        spirit.m_21573_().m_26573_();
        spirit.m_20256_(Vec3.f_82478_);
    }

    public static boolean isRecentHostBlocked(WanderingSpiritEntity spirit, LivingEntity host) {
        return isRecentHostBlocked((Mob) spirit, host);
    }

    /**
     * An expired or missing cooldown clears both keys and returns false; otherwise the host is
     * blocked only when its UUID equals the stored one.
     */
    public static boolean isRecentHostBlocked(Mob spirit, LivingEntity host) {
        if (spirit == null || host == null) {
            return false;
        }
        CompoundTag data = spirit.getPersistentData();
        long until = data.m_128454_(RECENT_HOST_COOLDOWN_UNTIL_TAG);
        if (until <= spirit.m_9236_().m_46467_()) {
            data.m_128473_(RECENT_HOST_UUID_TAG);
            data.m_128473_(RECENT_HOST_COOLDOWN_UNTIL_TAG);
            return false;
        }
        if (!data.m_128403_(RECENT_HOST_UUID_TAG)) {
            return false;
        }
        UUID uuid = data.m_128342_(RECENT_HOST_UUID_TAG);
        return uuid.equals(host.m_20148_());
    }

    /**
     * Existing candle tiers are grouped into three real spirit-level bands:
     * 1-3 white candle, 4-7 red candle, 8-10 black candle.
     */
    public static int candleBand(BlockState state) {
        if (!isLitCandle(state)) {
            return 0;
        }
        ResourceLocation key = BuiltInRegistries.f_256975_.m_7981_(state.m_60734_());
        String path = key == null ? "" : key.m_135815_();
        // Black is tested before red and white, and only the exact path "candle" counts as a plain
        // candle, so other colors fall through to 0.
        if (path.contains("black_candle")) {
            return 3;
        }
        if (path.contains("red_candle")) {
            return 2;
        }
        if (path.contains("white_candle") || path.equals("candle")) {
            return 1;
        }
        return 0;
    }

    /**
     * Candle blocks without a lit property are treated as lit.
     */
    public static boolean isLitCandle(BlockState state) {
        if (state == null || !SpiritInteractionHelper.isCandleBlock(state)) {
            return false;
        }
        return !state.m_61138_(CandleBlock.f_152791_) || Boolean.TRUE.equals(state.m_61143_(CandleBlock.f_152791_));
    }

    /**
     * Levels 1 to 3 map to band 1, 4 to 7 to band 2 and 8 to 10 to band 3, after clamping, so 0
     * gives 1 and 12 gives 3.
     */
    public static int bandForLevel(int level) {
        int safe = clamp(level);
        if (safe <= 3) {
            return 1;
        }
        if (safe <= 7) {
            return 2;
        }
        return 3;
    }

    /**
     * Requires an exact band match, so a level 5 spirit needs a lit red candle; unlit or unlisted
     * blocks never match.
     */
    public static boolean candleSupportsLevel(BlockState state, int level) {
        int band = candleBand(state);
        return band > 0 && band == bandForLevel(level);
    }

    /**
     * Band 0 is excluded here and in the weaker check, so unlit blocks are neither stronger nor
     * weaker.
     */
    public static boolean candleIsStrongerThanLevel(BlockState state, int level) {
        int band = candleBand(state);
        return band > 0 && band > bandForLevel(level);
    }

    public static boolean candleIsWeakerThanLevel(BlockState state, int level) {
        int band = candleBand(state);
        return band > 0 && band < bandForLevel(level);
    }

    /**
     * Only a block whose lit property is true is changed; already unlit blocks and blocks without
     * the property return false untouched.
     */
    public static boolean extinguishCandle(Level level, BlockPos pos) {
        BlockState state = level.m_8055_(pos);
        if (!state.m_61138_(CandleBlock.f_152791_) || !Boolean.TRUE.equals(state.m_61143_(CandleBlock.f_152791_))) {
            return false;
        }
        level.m_7731_(pos, state.m_61124_(CandleBlock.f_152791_, false), 3);
        return true;
    }

    /**
     * Every stored and compared level passes through here, keeping it within 1 to 10.
     */
    public static int clamp(int level) {
        return Mth.m_14045_(level, MIN_LEVEL, MAX_LEVEL);
    }
}
