/*
 * Lists the ray path shapes, each with an id, a display name and a description string for display.
 * byId falls back to STRAIGHT for unknown or null ids.
 */
package com.nortevia.spell.v2;

import java.util.Arrays;
import java.util.List;

public enum FluxRayPath {
    STRAIGHT("straight", "Straight", "A normal straight Ray."),
    CURVE("curve", "Curve", "Forms a smooth arc between the cast point and its target."),
    LIGHTNING("lightning", "Lightning", "Uses a highly noisy lightning path with hidden air/fluid reflections and natural two-way forks."),
    RANDOM("random", "Random", "Uses a different wandering path each cast.");

    private final String id;
    private final String displayName;
    private final String description;

    FluxRayPath(String id, String displayName, String description) {
        this.id = id;
        this.displayName = displayName;
        this.description = description;
    }

    public String id() { return id; }
    public String displayName() { return displayName; }
    public String description() { return description; }

    public static List<FluxRayPath> selectable() { return List.of(values()); }

    public static FluxRayPath byId(String id) {
        return Arrays.stream(values()).filter(value -> value.id.equals(id)).findFirst().orElse(STRAIGHT);
    }
}
