/*
 * Holds the allowed ranges for form parameters and maps raw values into them. Speeds must exactly
 * match an entry of a fixed list, and otherwise fall back to a default. Integer sizes are clamped
 * to inclusive minimum and maximum bounds. Self width snaps to the nearest entry of a fixed list
 * of odd widths.
 */
package com.nortevia.spell.v2;

import java.util.List;

public final class FluxFormPolicy {
    /**
     * Listed in ascending order; normalizeSpeed returns only these values.
     */
    public static final List<Double> PROJECTILE_SPEEDS = List.of(
            0.1D, 0.3D, 0.5D, 0.7D, 1.0D, 3.0D, 5.0D, 7.0D, 10.0D, 15.0D,
            20.0D, 25.0D, 30.0D, 40.0D, 50.0D, 60.0D, 70.0D, 80.0D, 90.0D, 100.0D);
    public static final List<Double> RAY_SPEEDS = List.of(
            0.5D, 1.0D, 5.0D, 10.0D, 15.0D, 20.0D, 25.0D, 40.0D, 55.0D,
            70.0D, 100.0D, 150.0D, 200.0D, 300.0D);
    /**
     * The fallback of normalizeRaySpeed is itself an entry of RAY_SPEEDS, so a repaired ray speed
     * is still a valid choice.
     */
    public static final double DEFAULT_RAY_SPEED = 20.0D;
    public static final int MIN_DEPTH = 0;
    public static final int MAX_DEPTH = 10;
    public static final int MIN_RAY_LENGTH = 10;
    public static final int MAX_RAY_LENGTH = 50;
    public static final int MIN_RAY_WIDTH = 1;
    public static final int MAX_RAY_WIDTH = 5;
    public static final int MIN_RAY_AMOUNT = 1;
    public static final int MAX_RAY_AMOUNT = 5;
    public static final int MIN_RAY_CURVES = 1;
    public static final int MAX_RAY_CURVES = 20;
    public static final int MIN_AIMED_RANGE = 15;
    public static final int MAX_AIMED_RANGE = 50;
    public static final int MIN_AIMED_SIZE = 1;
    public static final int MAX_AIMED_SIZE = 10;
    public static final int MIN_SELF_LENGTH = 1;
    public static final int MAX_SELF_LENGTH = 7;
    public static final List<Integer> SELF_WIDTHS = List.of(1, 3, 5, 7, 9);

    private FluxFormPolicy() {
    }

    /**
     * This is a membership test, not rounding: a value within 0.0001 of an entry returns that
     * entry and anything else returns 1.0. For example, 2.0 sits between 1.0 and 3.0 and becomes
     * 1.0, and NaN fails every comparison and also becomes 1.0.
     */
    public static double normalizeSpeed(double value) {
        for (double allowed : PROJECTILE_SPEEDS) {
            if (Math.abs(allowed - value) < 0.0001D) {
                return allowed;
            }
        }
        return 1.0D;
    }

    /**
     * Same membership test against RAY_SPEEDS with 20.0 as the fallback, so 12.0 becomes 20.0
     * rather than 10.0 or 15.0.
     */
    public static double normalizeRaySpeed(double value) {
        for (double allowed : RAY_SPEEDS) {
            if (Math.abs(allowed - value) < 0.0001D) {
                return allowed;
            }
        }
        return DEFAULT_RAY_SPEED;
    }

    /**
     * Math.min caps the value at the maximum, then Math.max raises it to the minimum; every clamp
     * below follows this pattern.
     */
    public static int clampDepth(int value) {
        return Math.max(MIN_DEPTH, Math.min(MAX_DEPTH, value));
    }

    /**
     * For example, 60 becomes 50 and 3 becomes 10.
     */
    public static int clampRayLength(int value) {
        return Math.max(MIN_RAY_LENGTH, Math.min(MAX_RAY_LENGTH, value));
    }

    public static int clampRayWidth(int value) {
        return Math.max(MIN_RAY_WIDTH, Math.min(MAX_RAY_WIDTH, value));
    }

    public static int clampRayAmount(int value) {
        return Math.max(MIN_RAY_AMOUNT, Math.min(MAX_RAY_AMOUNT, value));
    }

    public static int clampRayCurves(int value) {
        return Math.max(MIN_RAY_CURVES, Math.min(MAX_RAY_CURVES, value));
    }

    public static int clampAimedRange(int value) {
        return Math.max(MIN_AIMED_RANGE, Math.min(MAX_AIMED_RANGE, value));
    }

    public static int clampAimedSize(int value) {
        return Math.max(MIN_AIMED_SIZE, Math.min(MAX_AIMED_SIZE, value));
    }

    public static int clampSelfLength(int value) {
        return Math.max(MIN_SELF_LENGTH, Math.min(MAX_SELF_LENGTH, value));
    }

    /**
     * Picks the entry closest to the value. The strict less-than keeps the earlier, smaller entry
     * on a tie, so 2 gives 1 (distance 1 to both 1 and 3), 100 gives 9 and -4 gives 1.
     */
    public static int normalizeSelfWidth(int value) {
        int nearest = SELF_WIDTHS.get(0);
        int distance = Math.abs(value - nearest);
        for (int allowed : SELF_WIDTHS) {
            int nextDistance = Math.abs(value - allowed);
            if (nextDistance < distance) {
                nearest = allowed;
                distance = nextDistance;
            }
        }
        return nearest;
    }
}
