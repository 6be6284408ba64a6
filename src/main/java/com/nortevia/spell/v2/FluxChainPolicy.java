/*
 * Keeps Chain's target count and link range within 1 to 10, with 0 meaning unconfigured, and
 * decides whether one more target may be linked.
 */
package com.nortevia.spell.v2;

/** Chain target count and range limits. */
public final class FluxChainPolicy {
    public static final int MIN_TARGETS = 1; public static final int MAX_TARGETS = 10;
    public static final int MIN_RANGE = 1; public static final int MAX_RANGE = 10;
    private FluxChainPolicy() {}
    /**
     * Any non-positive value stays 0, meaning unconfigured, and 12 becomes 10. clampRange below
     * follows the same rule.
     */
    public static int clampCount(int count) {
        if (count <= 0) return 0;
        return Math.max(MIN_TARGETS, Math.min(MAX_TARGETS, count));
    }
    public static int clampRange(int range) {
        if (range <= 0) return 0;
        return Math.max(MIN_RANGE, Math.min(MAX_RANGE, range));
    }
    public static boolean isConfigured(int range, int count) {
        return range >= MIN_RANGE && range <= MAX_RANGE
                && count >= MIN_TARGETS && count <= MAX_TARGETS;
    }
    /**
     * Requires both limits to be configured, fewer links so far than the target count, and a
     * distance inside the inclusive range. For example, with range 5 and count 3, distance 5.0
     * after 2 links gives true, but after 3 links gives false.
     */
    public static boolean mayLink(double distance, int alreadyChained,
                                  int configuredRange, int configuredCount) {
        return isConfigured(configuredRange, configuredCount)
                && alreadyChained >= 0 && alreadyChained < configuredCount
                && distance >= 0.0D
                && distance <= configuredRange;
    }
    /** Chain never re-enters the Event graph. */
    public static boolean reentersEventGraph() { return false; }
}
