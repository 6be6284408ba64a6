package com.nortevia.progression;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;

/**
 * Persistent storage helper for player character progression.
 *
 * <p>
 * iMode stores level/experience on the player's persistent NBT so progression
 * is kept independently from vanilla experience points.</p>
 */
public final class PlayerProgressionData {
    // Prevent accidental instantiation of this shared utility class.
    private PlayerProgressionData() {
    }

    /**
     * Persistent NBT root for all player character progression data.
     */
    public static final String ROOT_TAG = "iModeProgression";

    /**
     * Saved iMode character level.
     */
    private static final String LEVEL_TAG = "Level";

    /**
     * Saved iMode character experience.
     */
    private static final String XP_TAG = "Experience";

    /**
     * Marks the last zone where a cap message explained passive progression.
     */
    private static final String LAST_CAP_NOTICE_ZONE_TAG = "LastCapNoticeZone";

    /**
     * Marks the level at which a cap message explained passive progression.
     */
    private static final String LAST_CAP_NOTICE_LEVEL_TAG = "LastCapNoticeLevel";

    /**
     * Returns the player's current character level.
     *
     * @param player player to inspect
     * @return persisted iMode level
     */
    public static int getLevel(Player player) {
        // Reading goes through getData, which creates the root tag if it is missing.
        return getData(player).m_128451_(LEVEL_TAG);
    }

    /**
     * Returns the player's current banked experience toward their next level.
     *
     * @param player player to inspect
     * @return persisted progression XP
     */
    public static int getExperience(Player player) {
        return getData(player).m_128451_(XP_TAG);
    }

    /**
     * Returns the experience required for the player's next level.
     *
     * @param player player to inspect
     * @return XP required for the player's next level
     */
    public static int getExperienceNeeded(Player player) {
        int level = getLevel(player);
        return PlayerProgressionBalance.xpToNextLevel(level);
    }

    /**
     * Sets the character level and resets banked progression experience.
     *
     * @param player player to update
     * @param level  target iMode level
     */
    public static void setLevel(Player player, int level) {
        // Negative levels are stored as 0.
        int clamped = Math.max(0, level);
        CompoundTag data = getData(player);
        data.m_128405_(LEVEL_TAG, clamped);
        // Banked XP is dropped on every level set, even if the level is unchanged.
        data.m_128405_(XP_TAG, 0);
        // Clearing the notice lets a cap notice show again at the new level.
        clearCapNotice(player);
    }

    /**
     * Sets banked character progression experience without changing the player's level.
     *
     * @param player       player to update
     * @param experience   target banked progression experience
     */
    public static void setExperience(Player player, int experience) {
        // Negative values are stored as 0. The level is not re-checked, so XP above the next
        // requirement waits for the next addExperience to convert it.
        getData(player).m_128405_(XP_TAG, Math.max(0, experience));
    }

    /**
     * Adds progression XP and applies any resulting level-ups.
     *
     * <p>
     * Once the player reaches the current zone cap, the leftover progression XP
     * is discarded until they reach a zone with a higher cap.</p>
     *
     * @param player     player receiving progression XP
     * @param amount     raw progression XP to add
     * @param zone       current difficulty zone
     * @return summary of any level change and final cap state
     */
    public static GainResult addExperience(Player player, int amount, int zone) {
        // Zero or negative amounts write nothing, and the result reports the stored state.
        if (amount <= 0) {
            return GainResult.noChange(getLevel(player), getExperience(player), PlayerProgressionBalance.levelCapForZone(zone));
        }

        CompoundTag data = getData(player);

        int oldLevel = data.m_128451_(LEVEL_TAG);
        int level = oldLevel;
        int experience = data.m_128451_(XP_TAG);

        // Translate the zone into its highest character level.
        int zoneCap = PlayerProgressionBalance.levelCapForZone(zone);

        // Once the current zone's cap has been reached, no further progression XP is gained.
        if (level >= zoneCap) {
            // Also covers zone 0 (cap 0) and levels set above the cap by setLevel. In those cases
            // the XP is dropped and nothing is written.
            return GainResult.noChange(level, experience, zoneCap);
        }

        // Add the progression XP before converting it into levels.
        // Clamp the accumulated XP to avoid integer overflow when handling extremely large amounts
        // of progression XP.
        long addedExperience = (long) experience + (long) amount;
        // Summing in long before clamping keeps a large amount from wrapping to a negative total.
        experience = addedExperience >= Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) addedExperience;

        // Convert excess experience into character levels while staying under the zone limit.
        // The remaining experience stays banked for the next level within the current zone.
        while (level < zoneCap) {
            // Example: level 0 with 90 banked in zone 1 (cap 5), given 150. The 240 XP pays 100
            // for level 1 and 120 for level 2, leaving 20 banked at level 2, since level 3 needs
            // 140.
            int required = PlayerProgressionBalance.xpToNextLevel(level);
            if (experience < required) {
                break;
            }

            experience -= required;
            // Levels rise one at a time, each paying its own cost, so one award can cross several
            // levels but never passes zoneCap.
            level++;
        }

        // Discard any leftover xp back to zero when the player has reached the zone cap.
        if (level >= zoneCap) {
            // Leftover XP at the cap is lost, not kept for the next zone.
            experience = 0;
        }

        data.m_128405_(LEVEL_TAG, level);
        data.m_128405_(XP_TAG, Math.max(0, experience));

        // currentExperience is the amount banked after level-ups and the cap reset. reachedZoneCap
        // is true whenever level >= zoneCap.
        return new GainResult(oldLevel, level, experience, zoneCap, level > oldLevel, level >= zoneCap);
    }

    /**
     * Returns whether a zone-cap notice should be shown to the player.
     *
     * <p>
     * A notice is due when the player is in a zone above 0, has reached that zone's
     * level cap, and has not yet been notified for this zone and level.
     *
     * @param player player to inspect
     * @param zone   current difficulty zone
     * @return {@code true} when the player's notice was not yet shown
     */
    public static boolean shouldShowCapNotice(Player player, int zone) {
        int level = getLevel(player);
        int cap = PlayerProgressionBalance.levelCapForZone(zone);
        // Zone 0 and below never show a notice, even though their cap of 0 is always reached.
        if (zone <= 0 || level < cap) {
            return false;
        }

        CompoundTag data = getData(player);
        // A notice is tied to a zone and level pair, so entering another capped zone or reaching a
        // new cap level shows it again.
        return data.m_128451_(LAST_CAP_NOTICE_ZONE_TAG) != zone
                || data.m_128451_(LAST_CAP_NOTICE_LEVEL_TAG) != level;
    }

    /**
     * Records that the player received a zone-cap notice.
     *
     * @param player player to update
     * @param zone   zone used to decide the notice
     */
    public static void markCapNoticeShown(Player player, int zone) {
        CompoundTag data = getData(player);
        data.m_128405_(LAST_CAP_NOTICE_ZONE_TAG, zone);
        // Stores the level at the time of the call, so call this after any level change the notice
        // describes.
        data.m_128405_(LAST_CAP_NOTICE_LEVEL_TAG, getLevel(player));
    }

    /**
     * Clears zone-cap notice tracking when it is no longer relevant.
     *
     * @param player player to update
     */
    public static void clearCapNotice(Player player) {
        CompoundTag data = getData(player);
        data.m_128473_(LAST_CAP_NOTICE_ZONE_TAG);
        data.m_128473_(LAST_CAP_NOTICE_LEVEL_TAG);
    }

    /**
     * Copies persistent player character progression for transfer across player clones.
     *
     * @param player player whose progression should be copied
     * @return copied progression tag
     */
    public static CompoundTag copyProgressionTag(Player player) {
        return getData(player).m_6426_();
    }

    /**
     * Restores persistent player character progression from a copied tag.
     *
     * @param player         player to restore
     * @param progressionTag progression tag to write back
     */
    public static void restoreProgressionTag(Player player, CompoundTag progressionTag) {
        // Replaces the whole root tag, cap-notice keys included, rather than merging into the
        // existing progression.
        player.getPersistentData().m_128365_(ROOT_TAG, progressionTag.m_6426_());
    }

    /**
     * Gets the iMode progression data from the player's persistent data, creating it if missing.
     *
     * @param player player whose persistent progression data should be returned
     * @return mutable iMode progression data on the player
     */
    private static CompoundTag getData(Player player) {
        CompoundTag persistentData = player.getPersistentData();
        // The root is created on first access, so every getter may write to persistent data.
        if (!persistentData.m_128441_(ROOT_TAG)) {
            persistentData.m_128365_(ROOT_TAG, new CompoundTag());
        }

        return persistentData.m_128469_(ROOT_TAG);
    }

    /**
     * Result returned after awarding player character progression XP.
     *
     * @param oldLevel         level before the XP was applied
     * @param newLevel         level after the XP was applied
     * @param currentExperience remaining banked XP toward the next level
     * @param zoneCap          maximum level allowed by the player's current zone
     * @param leveledUp        whether the player gained at least one level
     * @param reachedZoneCap   whether the player reached the zone cap
     */
    public record GainResult(
            int oldLevel,
            int newLevel,
            int currentExperience,
            int zoneCap,
            boolean leveledUp,
            boolean reachedZoneCap) {
        /**
         * Creates a result for a player who did not gain XP or levels.
         *
         * @param level             current level
         * @param currentExperience current banked XP
         * @param zoneCap           zone-derived cap
         * @return a no-change result with the supplied values
         */
        private static GainResult noChange(int level, int currentExperience, int zoneCap) {
            // oldLevel equals newLevel, so leveledUp is false and levelsGained is 0.
            return new GainResult(level, level, currentExperience, zoneCap, false, level >= zoneCap);
        }

        /**
         * Returns the number of levels gained from the XP award.
         *
         * @return levels gained, always zero or more
         */
        public int levelsGained() {
            // addExperience only raises the level, so max(0, ...) never changes its result there.
            return Math.max(0, this.newLevel - this.oldLevel);
        }
    }
}
