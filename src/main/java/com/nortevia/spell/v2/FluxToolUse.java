/*
 * Names the tool action a spell setting is bound to, with NONE as the unset value whose label is a
 * prompt. byId restores a saved choice, isEmpty reports the unset state, and isRightClick groups
 * AXE_RIGHT, SHOVEL_RIGHT and HOE. selectable offers every constant except NONE, so the prompt is
 * never listed as a choice.
 */
package com.nortevia.spell.v2;

import java.util.Arrays;
import java.util.List;

public enum FluxToolUse {
    NONE("none", "Choose Tool"),
    AXE_LEFT("axe_left", "Axe Left"),
    AXE_RIGHT("axe_right", "Axe Right"),
    PICKAXE("pickaxe", "Pickaxe"),
    SHOVEL_LEFT("shovel_left", "Shovel Left"),
    SHOVEL_RIGHT("shovel_right", "Shovel Right"),
    HOE("hoe", "Hoe");

    private final String id;
    private final String displayName;

    FluxToolUse(String id, String displayName) {
        this.id = id;
        this.displayName = displayName;
    }

    public String id() {
        return id;
    }

    public String displayName() {
        return displayName;
    }

    public boolean isEmpty() {
        return this == NONE;
    }

    public boolean isRightClick() {
        return this == AXE_RIGHT || this == SHOVEL_RIGHT || this == HOE;
    }

    public static List<FluxToolUse> selectable() {
        return List.of(AXE_LEFT, AXE_RIGHT, PICKAXE, SHOVEL_LEFT, SHOVEL_RIGHT, HOE);
    }

    /**
     * Unknown or null ids fall back to NONE, so a missing choice reads as unset and isEmpty
     * reports true for it.
     */
    public static FluxToolUse byId(String id) {
        return Arrays.stream(values()).filter(value -> value.id.equals(id)).findFirst().orElse(NONE);
    }
}
