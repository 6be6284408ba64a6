/*
 * Enumerates fortune levels 0 through 4 with stable ids and labels. NOT_APPLIED, at level 0, is
 * also the fallback of byId.
 */
package com.nortevia.spell.v2;

import java.util.Arrays;
import java.util.List;

public enum FluxFortune {
    NOT_APPLIED("not_applied", "Not Applied", 0),
    FORTUNE_I("fortune_i", "Fortune I", 1),
    FORTUNE_II("fortune_ii", "Fortune II", 2),
    FORTUNE_III("fortune_iii", "Fortune III", 3),
    FORTUNE_IV("fortune_iv", "Fortune IV", 4);

    private final String id;
    private final String displayName;
    private final int level;

    FluxFortune(String id, String displayName, int level) {
        this.id = id;
        this.displayName = displayName;
        this.level = level;
    }

    public String id() {
        return id;
    }

    public String displayName() {
        return displayName;
    }

    public int level() {
        return level;
    }

    /**
     * Offers every constant, NOT_APPLIED included, in declaration order, which is ascending level.
     */
    public static List<FluxFortune> selectable() {
        return List.of(values());
    }

    /**
     * A null or unknown id matches nothing and returns NOT_APPLIED.
     */
    public static FluxFortune byId(String id) {
        return Arrays.stream(values())
                .filter(value -> value.id.equals(id))
                .findFirst()
                .orElse(NOT_APPLIED);
    }
}
