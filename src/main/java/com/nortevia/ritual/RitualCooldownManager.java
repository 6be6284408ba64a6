/*
 * Tracks ritual cooldowns in one static map shared by all levels, keyed by dimension, ritual id
 * and focus position, each mapped to the game time when its cooldown ends. setCooldown stores an
 * expiry; the query methods first purge expired entries, then compare the stored expiry with the
 * level's current time. The clear methods drop entries by key, by dimension or all at once.
 * Entries exist only in memory in this class.
 */
package com.nortevia.ritual;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

public class RitualCooldownManager {
    /**
     * Key to absolute expiry tick; a missing key means no cooldown.
     */
    private static final Map<String, Long> COOLDOWNS = new HashMap<>();

    private RitualCooldownManager() {
    }

    public static boolean isOnCooldown(ServerLevel level, String ritualId, BlockPos focusPos) {
        cleanup(level);

        String key = createKey(level, ritualId, focusPos);
        long expireTime = COOLDOWNS.getOrDefault(key, 0L);

        // An expiry equal to the current time counts as over.
        return expireTime > level.m_46467_();
    }

    public static long getRemainingTicks(ServerLevel level, String ritualId, BlockPos focusPos) {
        cleanup(level);

        String key = createKey(level, ritualId, focusPos);
        long expireTime = COOLDOWNS.getOrDefault(key, 0L);

        // Clamped at 0, so an absent or expired key gives 0 rather than a negative count.
        return Math.max(0L, expireTime - level.m_46467_());
    }

    public static int getRemainingSeconds(ServerLevel level, String ritualId, BlockPos focusPos) {
        long ticks = getRemainingTicks(level, ritualId, focusPos);

        // Rounds up: 21 ticks give 2 seconds, 20 give 1, 0 give 0.
        return (int) Math.ceil(ticks / 20.0D);
    }

    public static void setCooldown(ServerLevel level, String ritualId, BlockPos focusPos, int cooldownTicks) {
        String key = createKey(level, ritualId, focusPos);
        // Negative durations clamp to 0, which removes any existing cooldown instead of storing
        // one that has already expired.
        int duration = Math.max(0, cooldownTicks);

        if (duration == 0) {
            COOLDOWNS.remove(key);
            return;
        }

        // Stores the absolute end tick, and a new call overwrites any earlier cooldown for the
        // same key.
        COOLDOWNS.put(key, level.m_46467_() + duration);
    }

    public static void clearCooldown(ServerLevel level, String ritualId, BlockPos focusPos) {
        COOLDOWNS.remove(createKey(level, ritualId, focusPos));
    }

    public static void clearDimension(ResourceKey<Level> dimension) {
        // The trailing separator keeps a dimension id from matching another id that merely starts
        // with the same text.
        String prefix = dimension.m_135782_() + "|";
        COOLDOWNS.keySet().removeIf(key -> key.startsWith(prefix));
    }

    public static void clearAll() {
        COOLDOWNS.clear();
    }

    /**
     * Purges, across the whole map, every entry whose expiry is at or before this level's current
     * time. It runs on each query, so its cost grows with the number of stored cooldowns.
     */
    private static void cleanup(ServerLevel level) {
        long now = level.m_46467_();
        Iterator<Map.Entry<String, Long>> iterator = COOLDOWNS.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry<String, Long> entry = iterator.next();

            if (entry.getValue() <= now) {
                iterator.remove();
            }
        }
    }

    /**
     * The separators let clearDimension match keys by prefix; the position part comes from
     * m_121878_.
     */
    private static String createKey(ServerLevel level, String ritualId, BlockPos focusPos) {
        return level.m_46472_().m_135782_() + "|"
                + ritualId + "|"
                + focusPos.m_121878_();
    }
}
