/*
 * Enumerates the spell delay choices, each pairing a stable string id used for lookup, a label and
 * a tick count. Every listed value works out to twenty ticks per second, so 0.25 seconds is 5
 * ticks and 5 seconds is 100.
 */
package com.nortevia.spell.v2;

import java.util.Arrays;
import java.util.List;

public enum FluxDelay {
    /**
     * UNSET carries zero ticks and is the fallback of byId, but selectable() leaves it out, so it
     * is never offered as a choice.
     */
    UNSET("unset", "Choose Delay", 0),
    SECONDS_0_25("0_25_seconds", "0.25 seconds", 5),
    SECONDS_0_5("0_5_seconds", "0.5 seconds", 10),
    SECONDS_0_75("0_75_seconds", "0.75 seconds", 15),
    SECONDS_1("1_second", "1 second", 20),
    SECONDS_1_5("1_5_seconds", "1.5 seconds", 30),
    SECONDS_2("2_seconds", "2 seconds", 40),
    SECONDS_3("3_seconds", "3 seconds", 60),
    SECONDS_4("4_seconds", "4 seconds", 80),
    SECONDS_5("5_seconds", "5 seconds", 100);

    private final String id;
    private final String displayName;
    private final int ticks;

    FluxDelay(String id, String displayName, int ticks) {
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

    public boolean isUnset() {
        return this == UNSET;
    }

    public static List<FluxDelay> selectable() {
        return List.of(SECONDS_0_25, SECONDS_0_5, SECONDS_0_75, SECONDS_1, SECONDS_1_5,
                SECONDS_2, SECONDS_3, SECONDS_4, SECONDS_5);
    }

    /**
     * Scans values() in declaration order and compares with equals on the stored id, so a null or
     * unknown id matches nothing and yields UNSET instead of throwing.
     */
    public static FluxDelay byId(String id) {
        return Arrays.stream(values())
                .filter(value -> value.id.equals(id))
                .findFirst()
                .orElse(UNSET);
    }
}
