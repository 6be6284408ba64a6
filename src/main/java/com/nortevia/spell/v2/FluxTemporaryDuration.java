/*
 * Lists the short durations a temporary effect may be set to, each with an id, a label and a
 * length in game ticks at 20 ticks per second. Lookups take raw tick counts, so callers can store
 * plain ints. displayName and normalizeTicks also admit whole-second counts beyond the listed
 * values, while byTicks and isShortDuration recognise only the listed ones.
 */
package com.nortevia.spell.v2;

import java.util.Arrays;
import java.util.List;

public enum FluxTemporaryDuration {
    SECONDS_0_1("0.1_seconds", "0.1 seconds", 2),
    SECONDS_0_2("0.2_seconds", "0.2 seconds", 4),
    SECONDS_0_3("0.3_seconds", "0.3 seconds", 6),
    SECONDS_0_4("0.4_seconds", "0.4 seconds", 8),
    SECONDS_0_5("0.5_seconds", "0.5 seconds", 10),
    SECONDS_0_75("0.75_seconds", "0.75 seconds", 15),
    SECONDS_1("1_second", "1 second", 20),
    SECONDS_2("2_seconds", "2 seconds", 40);

    private final String id;
    private final String displayName;
    private final int ticks;

    FluxTemporaryDuration(String id, String displayName, int ticks) {
        this.id = id;
        this.displayName = displayName;
        this.ticks = ticks;
    }

    public String id() {
        return id;
    }

    public String displayName() {
        return displayName;
    }

    public int ticks() {
        return ticks;
    }

    public static List<FluxTemporaryDuration> selectableShort() {
        return List.of(values());
    }

    public static List<FluxTemporaryDuration> selectable() {
        return selectableShort();
    }

    /**
     * Returns the constant with exactly these ticks, or SECONDS_0_5 when none matches, so a
     * whole-second value such as 60 reads as 0.5 seconds here.
     */
    public static FluxTemporaryDuration byTicks(int ticks) {
        return Arrays.stream(values())
                .filter(value -> value.ticks == ticks)
                .findFirst()
                .orElse(SECONDS_0_5);
    }

    /**
     * True only for the eight listed tick counts; a whole-second value that normalizeTicks keeps,
     * such as 60, returns false.
     */
    public static boolean isShortDuration(int ticks) {
        return Arrays.stream(values()).anyMatch(value -> value.ticks == ticks);
    }

    public static String displayName(int ticks) {
        for (FluxTemporaryDuration value : values()) {
            if (value.ticks == ticks) {
                return value.displayName;
            }
        }
        // Unlisted ticks are shown as whole seconds, rounded down and clamped to 1..60: 70 ticks
        // gives "3 seconds", 0 or a negative value gives "1 second", and 2000 gives "60 seconds".
        int seconds = Math.max(1, Math.min(60, ticks / 20));
        return seconds + (seconds == 1 ? " second" : " seconds");
    }

    /**
     * Keeps the listed values and multiples of 20 from 20 to 1200; anything else, such as 30 or 0,
     * becomes 10 ticks (0.5 seconds).
     */
    public static int normalizeTicks(int ticks) {
        for (FluxTemporaryDuration value : values()) {
            if (value.ticks == ticks) {
                return ticks;
            }
        }
        // Whole seconds from 1 to 60 are accepted as well.
        if (ticks % 20 == 0) {
            int seconds = ticks / 20;
            if (seconds >= 1 && seconds <= 60) {
                return ticks;
            }
        }
        return SECONDS_0_5.ticks;
    }
}
