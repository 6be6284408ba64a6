/*
 * Enumerates the spell form choices, each with a stable id, a label and a description. NONE is the
 * empty placeholder and the fallback of byId. The six legacy directional values still parse from
 * their ids but are missing from all three menu lists. selectable, rainSelectable and
 * splitSelectable return the forms offered in each context as immutable lists.
 */
package com.nortevia.spell.v2;

import java.util.Arrays;
import java.util.List;

public enum FluxForm {
    NONE("none", "Choose Form", "No Form has been selected yet."),
    PROJECTILE("projectile", "Projectile", "Launches the spell as a moving projectile."),
    SELF("self", "Self", "Resolves from a selected caster-relative position."),
    UNDER_PLAYER("under_player", "Under Player", "Legacy Self position."),
    ABOVE_PLAYER("above_player", "Above Player", "Legacy Self position."),
    AHEAD_OF_PLAYER("ahead_of_player", "Ahead of Player", "Legacy Self position."),
    BEHIND_PLAYER("behind_player", "Behind Player", "Legacy Self position."),
    LEFT_SIDE("left_side", "Left Side", "Legacy Self position."),
    RIGHT_SIDE("right_side", "Right Side", "Legacy Self position."),
    RAY("ray", "Ray", "Traces using the selected length, width, and optional duration mode."),
    WAVE("wave", "Wave", "Channels a luminous moving wave front with amplitude, distance traveled, frequency, and period."),
    AIMED_AREA("aimed_area", "Aimed Area", "Resolves at the exact aimed block or aimed air position.");

    private final String id;
    private final String displayName;
    private final String description;

    FluxForm(String id, String displayName, String description) {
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

    public boolean isEmpty() {
        return this == NONE;
    }

    /**
     * True only for the six legacy side and position values, which the descriptions tie to the
     * Self position.
     */
    public boolean isLegacyDirectional() {
        return this == UNDER_PLAYER || this == ABOVE_PLAYER
                || this == AHEAD_OF_PLAYER || this == BEHIND_PLAYER
                || this == LEFT_SIDE || this == RIGHT_SIDE;
    }

    /**
     * Returns false for every constant.
     */
    public boolean usesDepth() {
        return false;
    }

    /**
     * True for every constant except NONE, the legacy directional values included.
     */
    public boolean usesProjectileGraph() {
        return this != NONE;
    }

    /**
     * All three lists are in alphabetical display-name order, e.g. Aimed Area, Projectile, Ray,
     * Self, Wave. The rain list leaves out both Aimed Area and Self, and the split list leaves out
     * only Self.
     */
    public static List<FluxForm> selectable() {
        return List.of(AIMED_AREA, PROJECTILE, RAY, SELF, WAVE);
    }

    public static List<FluxForm> rainSelectable() {
        return List.of(PROJECTILE, RAY, WAVE);
    }

    public static List<FluxForm> splitSelectable() {
        return List.of(AIMED_AREA, PROJECTILE, RAY, WAVE);
    }

    /**
     * A null or unrecognised id matches no constant and returns NONE.
     */
    public static FluxForm byId(String id) {
        return Arrays.stream(values())
                .filter(value -> value.id.equals(id))
                .findFirst()
                .orElse(NONE);
    }
}
