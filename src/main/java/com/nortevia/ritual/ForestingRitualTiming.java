/*
 * Phase lengths in ticks for the foresting rite, totalling 320, with server-side growth starting
 * once activation and roots end, at tick 100.
 */
package com.nortevia.ritual;

public final class ForestingRitualTiming {
    public static final int ACTIVATION_DURATION = 60;
    public static final int ROOTS_DURATION = 40;
    public static final int GROWTH_DURATION = 80;
    public static final int CANOPY_DURATION = 80;
    public static final int SETTLE_DURATION = 60;
    public static final int TOTAL_DURATION = ACTIVATION_DURATION + ROOTS_DURATION + GROWTH_DURATION + CANOPY_DURATION + SETTLE_DURATION;

    public static final int SERVER_GROWTH_START = ACTIVATION_DURATION + ROOTS_DURATION;

    private ForestingRitualTiming() {
    }
}
