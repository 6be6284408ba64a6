/*
 * Lists the particle motion modes, each with a stable id, a display name and a description, and
 * turns saved ids back into modes.
 */
package com.nortevia.spell.v2;

import java.util.Arrays;
import java.util.List;

public enum FluxParticleMode {
    STANDARD("standard", "Standard", "Stays at the resolved spell position."),
    PHYSICS("physics", "Physics",
            "Moves at 5 blocks per second and obeys gravity and air resistance.");

    private final String id;
    private final String displayName;
    private final String description;

    FluxParticleMode(String id, String displayName, String description) {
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

    /**
     * Returns an unmodifiable list in declaration order.
     */
    public static List<FluxParticleMode> selectable() {
        return List.of(STANDARD, PHYSICS);
    }

    /**
     * An unknown or null id falls back to STANDARD rather than failing.
     */
    public static FluxParticleMode byId(String id) {
        return Arrays.stream(values()).filter(value -> value.id.equals(id)).findFirst()
                .orElse(STANDARD);
    }
}
