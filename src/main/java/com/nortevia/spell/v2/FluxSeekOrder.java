/*
 * Defines the orderings a Seek can use to pick one target among the valid ones, each with a stored
 * id, a display name and a description. byId turns a stored id back into a constant, and
 * selectable gives the choices a menu should offer. UNSET is the placeholder for "not chosen yet",
 * so it is left out of selectable and is what byId returns when nothing matches.
 */
package com.nortevia.spell.v2;

import java.util.Arrays;
import java.util.List;

public enum FluxSeekOrder {
    UNSET("unset", "Choose Priority", "No Seek ordering has been selected yet."),
    HIGHEST_HP("highest_hp", "Highest HP", "Seeks the valid target with the highest current health."),
    LOWEST_HP("lowest_hp", "Lowest HP", "Seeks the valid target with the lowest current health."),
    NEAREST("nearest", "Nearest", "Seeks the nearest valid target."),
    NONE("none", "None", "Uses the first valid target returned by the world scan."),
    RANDOM("random", "Random", "Chooses one valid target randomly.");

    private final String id;
    private final String displayName;
    private final String description;

    FluxSeekOrder(String id, String displayName, String description) {
        this.id = id;
        this.displayName = displayName;
        this.description = description;
    }

    public String id() {
        return id;
    }

    public String displayName() {
        return displayName;
    }

    public String description() {
        return description;
    }

    public boolean isUnset() {
        return this == UNSET;
    }

    /**
     * Lists every constant except UNSET, so a menu built from it cannot select the placeholder.
     */
    public static List<FluxSeekOrder> selectable() {
        return List.of(HIGHEST_HP, LOWEST_HP, NEAREST, NONE, RANDOM);
    }

    /**
     * A null or unknown id matches no constant, because value.id.equals(null) is false, so both
     * fall through to UNSET. For example, byId("nearest") gives NEAREST and byId("closest") gives
     * UNSET.
     */
    public static FluxSeekOrder byId(String id) {
        return Arrays.stream(values())
                .filter(value -> value.id.equals(id))
                .findFirst()
                .orElse(UNSET);
    }
}
