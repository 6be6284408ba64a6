/*
 * Holds the rain ritual's effect phase lengths and derives when weather starts: 40 + 80 + 60 = 180
 * total, so weather begins at 180 - 30 = 150.
 */
package com.nortevia.ritual;

public final class RainRitualTiming {
    public static final int CONVERGE_DURATION = 40;
    public static final int CYCLONE_DURATION = 80;
    public static final int RAIN_DURATION = 60;

    public static final int TOTAL_EFFECT_DURATION =
            CONVERGE_DURATION + CYCLONE_DURATION + RAIN_DURATION;

    public static final int RAIN_START_BEFORE_EFFECT_END = 30;

    public static final int WEATHER_START_TICK =
            TOTAL_EFFECT_DURATION - RAIN_START_BEFORE_EFFECT_END;

    private RainRitualTiming() {
    }
}
