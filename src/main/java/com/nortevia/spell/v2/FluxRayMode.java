/*
 * Lists ray modes: one channeled mode with zero duration and fixed durations in ticks at 20 per
 * second, so SECONDS_0_5 is 10. byId falls back to CHANNELED for unknown or null ids.
 */
package com.nortevia.spell.v2;

import java.util.Arrays;
import java.util.List;

public enum FluxRayMode {
    /**
     * A duration of 0 marks this mode; callers should test isChanneled() rather than treating 0 as
     * a length.
     */
    CHANNELED("channeled", "Channeled", 0),
    SECONDS_0_5("0.5_seconds", "0.5 seconds", 10),
    SECONDS_1("1_second", "1 second", 20),
    SECONDS_2("2_seconds", "2 seconds", 40),
    SECONDS_3("3_seconds", "3 seconds", 60),
    SECONDS_5("5_seconds", "5 seconds", 100),
    SECONDS_7("7_seconds", "7 seconds", 140),
    SECONDS_10("10_seconds", "10 seconds", 200),
    SECONDS_15("15_seconds", "15 seconds", 300),
    SECONDS_20("20_seconds", "20 seconds", 400);

    private final String id;
    private final String displayName;
    private final int durationTicks;

    FluxRayMode(String id, String displayName, int durationTicks) {
        this.id = id;
        this.displayName = displayName;
        this.durationTicks = durationTicks;
    }

    public String id() { return id; }
    public String displayName() { return displayName; }
    public int durationTicks() { return durationTicks; }
    public boolean isChanneled() { return this == CHANNELED; }

    public static List<FluxRayMode> selectable() { return List.of(values()); }
    /**
     * Every mode except CHANNELED, in declaration order.
     */
    public static List<FluxRayMode> fixedDurations() {
        return List.of(SECONDS_0_5, SECONDS_1, SECONDS_2, SECONDS_3, SECONDS_5, SECONDS_7, SECONDS_10, SECONDS_15, SECONDS_20);
    }

    public static FluxRayMode byId(String id) {
        return Arrays.stream(values()).filter(value -> value.id.equals(id)).findFirst().orElse(CHANNELED);
    }
}
