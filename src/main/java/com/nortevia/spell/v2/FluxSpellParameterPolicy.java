/*
 * Pulls size, strength, penetration and duration values into fixed ranges, with duration also
 * snapped to coarse steps at the low end.
 */
package com.nortevia.spell.v2;

/**
 * Shared numeric limits for V2 Spell Effect parameters.
 */
public final class FluxSpellParameterPolicy {
    public static final int MIN_SIZE = 1;
    public static final int MAX_SIZE = 9;
    public static final int MIN_STRENGTH = 1;
    public static final int MAX_STRENGTH = 20;
    public static final int MIN_DURATION_TICKS = 10;
    public static final int MAX_DURATION_TICKS = 1200;
    public static final int MIN_PENETRATE = 1;
    public static final int MAX_PENETRATE = 5;

    private FluxSpellParameterPolicy() {
    }

    public static int clampSize(int value) {
        return Math.max(MIN_SIZE, Math.min(MAX_SIZE, value));
    }

    public static int clampStrength(int value) {
        return Math.max(MIN_STRENGTH, Math.min(MAX_STRENGTH, value));
    }

    /**
     * After this method, duration takes only the values 10, 20 or 40, or lies in 60..1200. For
     * example, 15 gives 20, 41 gives 60 and 5000 gives 1200.
     */
    public static int clampDuration(int value) {
        // Short durations snap up to fixed steps; longer ones are clamped to 60..MAX.
        if (value <= 10) return 10;
        if (value <= 20) return 20;
        if (value <= 40) return 40;
        return Math.max(60, Math.min(MAX_DURATION_TICKS, value));
    }

    public static int clampPenetrate(int value) {
        return Math.max(MIN_PENETRATE, Math.min(MAX_PENETRATE, value));
    }
}
