/*
 * Lists the projectile physics settings as combinations of two flags, gravity and air resistance.
 * BOTH sets both flags and NONE sets neither. byId turns a saved id back into a setting.
 */
package com.nortevia.spell.v2;

import java.util.Arrays;
import java.util.List;

public enum FluxProjectilePhysics {
    GRAVITY("gravity", "Gravity", true, false),
    AIR_RESISTANCE("air_resistance", "Air Resistance", false, true),
    BOTH("both", "Both", true, true),
    NONE("none", "None", false, false);

    private final String id;
    private final String displayName;
    private final boolean gravity;
    private final boolean airResistance;

    FluxProjectilePhysics(String id, String displayName, boolean gravity, boolean airResistance) {
        this.id = id;
        this.displayName = displayName;
        this.gravity = gravity;
        this.airResistance = airResistance;
    }

    public String id() {
        return id;
    }

    public String displayName() {
        return displayName;
    }

    public boolean hasGravity() {
        return gravity;
    }

    public boolean hasAirResistance() {
        return airResistance;
    }

    /**
     * Returns an unmodifiable list of all four settings in declaration order.
     */
    public static List<FluxProjectilePhysics> selectable() {
        return List.of(GRAVITY, AIR_RESISTANCE, BOTH, NONE);
    }

    /**
     * An unknown or null id falls back to NONE, unlike FluxParticleMode, whose fallback is
     * STANDARD.
     */
    public static FluxProjectilePhysics byId(String id) {
        return Arrays.stream(values()).filter(value -> value.id.equals(id)).findFirst().orElse(NONE);
    }
}
