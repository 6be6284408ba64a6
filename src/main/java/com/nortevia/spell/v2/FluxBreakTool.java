/*
 * Lists the two break modes, each with a stable id and a display name. byId maps null or unknown
 * ids to NORMAL, so any stored value resolves to a constant.
 */
package com.nortevia.spell.v2;

import java.util.Arrays;
import java.util.List;

public enum FluxBreakTool {
    NORMAL("normal", "Normal"),
    SILK_TOUCH("silk_touch", "Silk Touch");

    private final String id;
    private final String displayName;

    FluxBreakTool(String id, String displayName) {
        this.id = id;
        this.displayName = displayName;
    }

    public String id() { return id; }
    public String displayName() { return displayName; }

    public static List<FluxBreakTool> selectable() {
        return List.of(NORMAL, SILK_TOUCH);
    }

    public static FluxBreakTool byId(String id) {
        return Arrays.stream(values()).filter(value -> value.id.equals(id)).findFirst().orElse(NORMAL);
    }
}
