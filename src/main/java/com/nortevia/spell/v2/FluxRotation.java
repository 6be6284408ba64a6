package com.nortevia.spell.v2;

import java.util.Arrays;
import java.util.List;

/**
 * Lists rotation steps in degrees from +30 to +360. UNSET carries 0 degrees as a "Choose Rotation"
 * placeholder and is excluded from selectable(). byId returns UNSET for unknown or null ids, which
 * isUnset() detects.
 */
public enum FluxRotation {
    /**
     * Its 0 degrees is a placeholder value; check isUnset() instead of reading degrees().
     */
    UNSET("unset", "Choose Rotation", 0),
    PLUS_30("plus_30", "+30", 30),
    PLUS_60("plus_60", "+60", 60),
    PLUS_90("plus_90", "+90", 90),
    PLUS_120("plus_120", "+120", 120),
    PLUS_150("plus_150", "+150", 150),
    PLUS_180("plus_180", "+180", 180),
    PLUS_210("plus_210", "+210", 210),
    PLUS_240("plus_240", "+240", 240),
    PLUS_270("plus_270", "+270", 270),
    PLUS_360("plus_360", "+360", 360);

    private final String id;
    private final String displayName;
    private final int degrees;

    FluxRotation(String id, String displayName, int degrees) {
        this.id = id;
        this.displayName = displayName;
        this.degrees = degrees;
    }

    public String id() { return id; }
    public String displayName() { return displayName; }
    public int degrees() { return degrees; }
    public boolean isUnset() { return this == UNSET; }

    /**
     * Every constant except UNSET, in ascending degree order.
     */
    public static List<FluxRotation> selectable() {
        return List.of(PLUS_30, PLUS_60, PLUS_90, PLUS_120, PLUS_150, PLUS_180, PLUS_210, PLUS_240, PLUS_270, PLUS_360);
    }

    public static FluxRotation byId(String id) {
        return Arrays.stream(values()).filter(value -> value.id.equals(id)).findFirst().orElse(UNSET);
    }
}
