/*
 * Lists the crow spawn timings, each pairing an id and a label with a tick count at 20 ticks per
 * second, for example 40 ticks for 2 seconds. selectable offers every constant in declaration
 * order, and byId falls back to ALL_AT_ONCE, whose count is zero.
 */
package com.nortevia.spell.v2;

import java.util.Arrays;
import java.util.List;

/** Spawn timing for crows, in ticks. */
public enum FluxCrowSpawn {
    ALL_AT_ONCE("all_at_once", "All at once", 0),
    /**
     * Ids begin with a digit and differ from the constant names, so stored values must use the id,
     * such as "2_seconds", not "SECONDS_2".
     */
    SECONDS_2("2_seconds", "2 seconds", 40),
    SECONDS_5("5_seconds", "5 seconds", 100),
    SECONDS_10("10_seconds", "10 seconds", 200);

    private final String id;
    private final String displayName;
    private final int ticks;

    FluxCrowSpawn(String id, String displayName, int ticks) {
        this.id = id;
        this.displayName = displayName;
        this.ticks = ticks;
    }

    public String id() { return id; }
    public String displayName() { return displayName; }
    public int ticks() { return ticks; }

    public static List<FluxCrowSpawn> selectable() { return List.of(values()); }

    public static FluxCrowSpawn byId(String id) {
        return Arrays.stream(values()).filter(value -> value.id.equals(id)).findFirst().orElse(ALL_AT_ONCE);
    }
}
