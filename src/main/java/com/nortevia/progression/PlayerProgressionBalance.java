package com.nortevia.progression;

/**
 * Centralized balance formulas for the iMode player progression system.
 *
 * <p>
 * This class keeps the XP formula, zone caps, and stat bonuses in one place so
 * balance can be changed without hunting through events, commands, or combat code.</p>
 */
public final class PlayerProgressionBalance {
    // Prevent accidental instantiation of this shared utility class.
    private PlayerProgressionBalance() {
    }

    /**
     * Number of player levels unlocked per iMode difficulty zone.
     */
    public static final int LEVELS_PER_ZONE = 5;

    /**
     * High debug level for testing progression content.
     */
    public static final int DEBUG_HIGH_LEVEL = 100;

    /**
     * Player-level progression ticks once per second (20 ticks).
     *
     * <p>
     * iMode uses an "active time" model: the player must be recently active
     * (moving, fighting, building, breaking) to gain character XP.
     */
    public static final int XP_INTERVAL_TICKS = 20;

    /**
     * Optional status-message cadence in ticks.
     *
     * <p>
     * At 20 ticks/sec, 100 ticks = 5 seconds.
     */
    public static final int XP_STATUS_INTERVAL_TICKS = 100;

    /**
     * Per-level scaling for max health.
     */
    public static final double MAX_HEALTH_PER_LEVEL = 0.25D;

    /**
     * Per-level scaling for melee attack damage.
     */
    public static final double ATTACK_DAMAGE_PER_LEVEL = 0.05D;

    // --- Spell damage: fast gains before level 50, slower gains after level 50 ---
    public static final int SPELL_DAMAGE_EARLY_LEVEL_CAP = 50;
    /**
     * Levels above this are clamped to it, so the multiplier never exceeds 5.50x.
     */
    public static final int SPELL_DAMAGE_LEVEL_CAP = 100;
    public static final double SPELL_DAMAGE_EARLY_BONUS_PER_LEVEL = 0.060D; // +6% per level early
    public static final double SPELL_DAMAGE_LATE_BONUS_PER_LEVEL = 0.030D; // +3% per level late

    /**
     * Per-level scaling for armor points.
     */
    public static final double ARMOR_PER_LEVEL = 0.10D;

    /**
     * Per-level scaling for movement speed (0.0025 = +0.25% per iMode level).
     */
    public static final double MOVEMENT_SPEED_MULTIPLIER_PER_LEVEL = 0.0025D;

    /**
     * Returns the highest character level available in a zone.
     *
     * <p>
     * Each zone unlocks {@link #LEVELS_PER_ZONE} levels. Zone 0 and below unlock
     * no levels, and extremely high zones cap at Integer.MAX_VALUE instead of
     * overflowing.</p>
     *
     * @param zone difficulty zone index
     * @return maximum character level unlocked by that zone
     */
    public static int levelCapForZone(int zone) {
        // Zone 0 and negative zones cap at 0, so addExperience grants nothing there.
        if (zone <= 0) {
            return 0;
        }

        // Prevent integer overflow in very extreme late-game zone numbers.
        if (zone >= Integer.MAX_VALUE / LEVELS_PER_ZONE) {
            // Integer.MAX_VALUE / 5 is 429,496,729. That zone and every higher one return
            // Integer.MAX_VALUE.
            return Integer.MAX_VALUE;
        }

        // Example: zone 3 gives a cap of 15.
        return zone * LEVELS_PER_ZONE;
    }

    /**
     * Returns passive progression XP awarded in the given zone.
     *
     * <p>
     * XP scales with the player's current zone so that the character levels
     * stay in sync with the difficulty.
     *
     * @param zone current difficulty zone
     * @return progression XP granted each progression interval
     */
    public static int xpPerInterval(int zone) {
        if (zone <= 0) {
            // Zones at or below 0 grant no XP.
            return 0;
        }

        // Zone 1 gives 1 XP per interval; zones 20 and up give the maximum of 20.
        return Math.min(zone, 20);
    }

    /**
     * Returns how much progression experience is required for the player's next level.
     *
     * <p>
     * First level: 100 XP, each later level increases by 20 XP.
     *
     * <p>
     * So roughly:
     * level 0 -> 100 xp
     * level 1 -> 120 xp
     * level 2 -> 140 xp
     * ...
     * level 100 -> 2100 xp
     *
     * @param currentLevel current character level
     * @return XP required before {@code currentLevel + 1}
     */
    public static int xpToNextLevel(int currentLevel) {
        // Negative levels cost the same as level 0.
        int safeLevel = Math.max(0, currentLevel);

        // Computed in long so that huge levels cannot overflow. Example: level 5 needs 100 + 100 =
        // 200 XP.
        long required = 100L + ((long) safeLevel * 20L);
        // Results at or above Integer.MAX_VALUE are pinned to it.
        return required >= Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) required;
    }

    /**
     * Returns the maximum-health bonus granted by character level.
     *
     * @param level character level
     * @return max-health modifier amount
     */
    public static double maxHealthBonus(int level) {
        // Negative levels give no bonus. Level 8 gives +2.0 max health.
        return Math.max(0, level) * MAX_HEALTH_PER_LEVEL;
    }

    /**
     * Returns the attack-damage bonus granted by character level.
     *
     * @param level character level
     * @return attack-damage modifier amount
     */
    public static double attackDamageBonus(int level) {
        return Math.max(0, level) * ATTACK_DAMAGE_PER_LEVEL;
    }

    /**
     * Returns the spell-damage multiplier granted by character level.
     *
     * <p>
     * Growth follows a two-stage curve:
     * <ul>
     *   <li>Levels 0-50: +6% per level (fast early growth)</li>
     *   <li>Levels 51-100: +3% per level (slow late growth rate)</li>
     *   <li>Levels above 100 are treated as level 100.</li>
     * </ul>
     *
     * <p>
     * Examples:
     * <ul>
     *   <li>Level 10  ->  1.60x spell damage</li>
     *   <li>Level 25  ->  2.50x spell damage</li>
     *   <li>Level 50  ->  4.00x spell damage</li>
     *   <li>Level 75  ->  4.75x spell damage</li>
     *   <li>Level 100 ->  5.50x spell damage</li>
     * </ul>
     *
     * @param level character level
     * @return multiplier to apply to iMode spell damage
     */
    public static double spellDamageMultiplier(int level) {
        // Clamp negative levels and extremely high levels into the intended first-100 formula range.
        int safeLevel = Math.max(0, Math.min(SPELL_DAMAGE_LEVEL_CAP, level));

        // Keep every level after 50 in the slower late-game scaling band.
        int earlyLevels = Math.min(SPELL_DAMAGE_EARLY_LEVEL_CAP, safeLevel);
        // Example: level 60 gives 50 early levels (3.0) plus 10 late levels (0.3), so the
        // multiplier is 4.30x.
        int lateLevels = Math.max(0, safeLevel - SPELL_DAMAGE_EARLY_LEVEL_CAP);

        double bonus = earlyLevels * SPELL_DAMAGE_EARLY_BONUS_PER_LEVEL;
        bonus += lateLevels * SPELL_DAMAGE_LATE_BONUS_PER_LEVEL;

        // Level 0 returns 1.0, which leaves spell damage unchanged.
        return 1.0D + bonus;
    }

    /**
     * Returns the armor bonus granted by character level.
     *
     * @param level character level
     * @return armor modifier amount
     */
    public static double armorBonus(int level) {
        // Example: level 30 gives +3.0 armor.
        return Math.max(0, level) * ARMOR_PER_LEVEL;
    }

    /**
     * Returns the movement-speed multiplier granted by character level.
     *
     * <p>
     * This multiplier is applied in the attribute modifier.
     *
     * @param level character level
     * @return movement modifier amount
     */
    public static double movementSpeedMultiplier(int level) {
        // Returned as a fraction, not a percent. Level 100 gives 0.25, which is +25%.
        return Math.max(0, level) * MOVEMENT_SPEED_MULTIPLIER_PER_LEVEL;
    }
}
