package com.nortevia.progression;

import com.nortevia.config.IModeFeatures;
import com.nortevia.difficulty.DifficultyZoneManager;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * Small public facade for other iMode systems to talk to player progression.
 *
 * <p>
 * This layer centralizes cross-system queries and checks to the
 * progression system, such as zones, level caps, and level gates.</p>
 */
public final class PlayerProgressionApi {
    // Prevent accidental instantiation of this shared utility class.
    private PlayerProgressionApi() {
    }

    /**
     * Returns the player's raw progression level, or the fixed level when
     * level progression is disabled.
     *
     * @param player player to inspect
     * @return raw progression level, or fixed level when the system is disabled
     */
    public static int getLevel(Player player) {
        // When progression is off, every caller sees the fixed level, whatever is stored on the
        // player.
        return IModeFeatures.levelProgressionEnabled()
                ? PlayerProgressionData.getLevel(player)
                : IModeFeatures.fixedLevel();
    }

    /**
     * Returns banked experience toward the player's next progression level.
     *
     * @param player player to inspect
     * @return current banked XP, or 0 when level progression is disabled
     */
    public static int getExperience(Player player) {
        // Banked XP reads as 0 while progression is off, but the stored value is left untouched.
        return IModeFeatures.levelProgressionEnabled()
                ? PlayerProgressionData.getExperience(player)
                : 0;
    }

    /**
     * Returns the player's current difficulty zone.
     *
     * <p>
     * Returns zone 0 when the player is not in a server level.</p>
     *
     * @param player server player to inspect
     * @return current difficulty zone
     */
    public static int getCurrentZone(ServerPlayer player) {
        // Anything other than a ServerLevel maps to zone 0, whose cap is 0.
        if (!(player.m_9236_() instanceof ServerLevel level)) {
            return 0;
        }

        return DifficultyZoneManager.getZone(level, player.m_20183_());
    }

    /**
     * Returns the active difficulty-zone level cap for raw level storage.
     *
     * <p>
     * This represents the highest iMode level the player can currently store in
     * their persistent progression data based on their current zone.</p>
     *
     * @param player server player to inspect
     * @return {@code Integer.MAX_VALUE} when all level content is unlocked, otherwise the current zone cap
     */
    public static int getCurrentZoneLevelCap(ServerPlayer player) {
        if (IModeFeatures.unlockAllLevelContent()) {
            // Unlocking all content removes the cap entirely.
            return Integer.MAX_VALUE;
        }

        int zone = getCurrentZone(player);
        // Example: zone 4 gives a cap of 20, and zone 0 gives 0.
        return PlayerProgressionBalance.levelCapForZone(zone);
    }

    /**
     * Returns whether the player currently has enough level for content.
     *
     * @param player        player to inspect
     * @param requiredLevel level required by the feature or location
     * @return {@code true} when the player satisfies the requirement
     */
    public static boolean meetsLevel(Player player, int requiredLevel) {
        if (IModeFeatures.unlockAllLevelContent()) {
            return true;
        }

        // Negative requirements count as 0, so any level meets them.
        int required = Math.max(0, requiredLevel);
        // getLevel applies the fixed level when progression is disabled.
        return getLevel(player) >= required;
    }

    /**
     * Checks a level requirement and optionally messages the player on denial.
     *
     * @param player        server player to inspect
     * @param requiredLevel level required to access the feature
     * @param featureName   display-friendly feature name used in feedback
     * @param showMessage   whether to send denial feedback to the player
     * @return {@code true} when access is allowed
     */
    public static boolean requireLevel(ServerPlayer player, int requiredLevel, String featureName, boolean showMessage) {
        if (meetsLevel(player, requiredLevel)) {
            return true;
        }

        if (showMessage) {
            // The message shows requiredLevel as passed in and the level from getLevel, so with
            // progression off it reports the fixed level.
            player.m_5661_(Component.m_237113_(featureName + " requires iMode Level " + requiredLevel + ". Current level: " + getLevel(player)).m_130940_(ChatFormatting.RED), false);
        }

        return false;
    }
}
