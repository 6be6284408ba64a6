package com.nortevia.spell.v2;

/** Area radius policy. Zero means the Action is still unconfigured. */
public final class FluxAreaPolicy {
    public static final int MIN_RADIUS = 5;
    public static final int MAX_RADIUS = 25;

    private FluxAreaPolicy() {}

    /**
     * Nonpositive input keeps the "unconfigured" zero; anything else is forced into range, for
     * example 3 becomes 5 and 40 becomes 25.
     */
    public static int clamp(int radius) {
        if (radius <= 0) return 0;
        return Math.max(MIN_RADIUS, Math.min(MAX_RADIUS, radius));
    }

    /**
     * Zero, and any value clamp would change, counts as unconfigured.
     */
    public static boolean isConfigured(int radius) {
        return radius >= MIN_RADIUS && radius <= MAX_RADIUS;
    }

    /** Area never re-enters the Event graph. */
    public static boolean reentersEventGraph() { return false; }
}
