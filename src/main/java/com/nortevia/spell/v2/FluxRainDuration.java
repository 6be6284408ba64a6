/*
 * Lists rain durations in ticks at 20 per second, from 20 to 200. pulseCount derives one pulse per
 * 10 ticks, and byId falls back to SECONDS_1 for unknown or null ids.
 */
package com.nortevia.spell.v2;

import java.util.Arrays;
import java.util.List;

public enum FluxRainDuration {
    SECONDS_1("1_second", "1 second", 20),
    SECONDS_2("2_seconds", "2 seconds", 40),
    SECONDS_3("3_seconds", "3 seconds", 60),
    SECONDS_4("4_seconds", "4 seconds", 80),
    SECONDS_5("5_seconds", "5 seconds", 100),
    SECONDS_6("6_seconds", "6 seconds", 120),
    SECONDS_7("7_seconds", "7 seconds", 140),
    SECONDS_8("8_seconds", "8 seconds", 160),
    SECONDS_9("9_seconds", "9 seconds", 180),
    SECONDS_10("10_seconds", "10 seconds", 200);

    private final String id;
    private final String displayName;
    private final int ticks;

    FluxRainDuration(String id, String displayName, int ticks) {
        this.id = id;
        this.displayName = displayName;
        this.ticks = ticks;
    }

    public String id() { return id; }
    public String displayName() { return displayName; }
    public int ticks() { return ticks; }
    /**
     * Every duration is a multiple of 10, so the division never truncates: SECONDS_3 gives 60 / 10
     * = 6 pulses, and SECONDS_10 gives 20.
     */
    public int pulseCount() { return ticks / 10; }

    public static List<FluxRainDuration> selectable() { return List.of(values()); }

    public static FluxRainDuration byId(String id) {
        return Arrays.stream(values()).filter(value -> value.id.equals(id)).findFirst().orElse(SECONDS_1);
    }
}
