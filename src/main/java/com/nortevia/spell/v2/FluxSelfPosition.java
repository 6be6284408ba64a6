/*
 * Defines the positions relative to the caster where a self-placed spell can appear, each with a
 * stored id and a display name. byId resolves stored ids and falls back to ON_PLAYER, and
 * fromLegacyForm converts values of the older FluxForm enum into these positions.
 */
package com.nortevia.spell.v2;

import java.util.Arrays;
import java.util.List;

public enum FluxSelfPosition {
    AHEAD("ahead", "Ahead"),
    ABOVE("above", "Above"),
    BEHIND("behind", "Behind"),
    LEFT("left", "Left"),
    RIGHT("right", "Right"),
    UNDER("under", "Under"),
    OMNI("omni", "Omni"),
    ON_PLAYER("on_player", "On Player");

    private final String id;
    private final String displayName;

    FluxSelfPosition(String id, String displayName) {
        this.id = id;
        this.displayName = displayName;
    }

    public String id() {
        return id;
    }

    public String displayName() {
        return displayName;
    }

    /**
     * The list contains all eight constants; this order, not declaration order, is what menus
     * receive.
     */
    public static List<FluxSelfPosition> selectable() {
        return List.of(AHEAD, ABOVE, BEHIND, LEFT, OMNI, ON_PLAYER, RIGHT, UNDER);
    }

    /**
     * A null or unknown id matches nothing and resolves to ON_PLAYER, so a stale value still gives
     * a usable position.
     */
    public static FluxSelfPosition byId(String id) {
        return Arrays.stream(values())
                .filter(value -> value.id.equals(id))
                .findFirst()
                .orElse(ON_PLAYER);
    }

    /**
     * A FluxForm value with no case here becomes ON_PLAYER, and OMNI is never produced by this
     * method. A null form makes the switch throw NullPointerException.
     */
    public static FluxSelfPosition fromLegacyForm(FluxForm form) {
        return switch (form) {
            case AHEAD_OF_PLAYER -> AHEAD;
            case ABOVE_PLAYER -> ABOVE;
            case BEHIND_PLAYER -> BEHIND;
            case LEFT_SIDE -> LEFT;
            case RIGHT_SIDE -> RIGHT;
            case UNDER_PLAYER -> UNDER;
            default -> ON_PLAYER;
        };
    }
}
