/*
 * Lists the selectable projectile trails, each with a stored id and a display name. byId maps an
 * unknown or null id to NONE, and isLight marks the LIGHT entry.
 */
package com.nortevia.spell.v2;

import java.util.Arrays;
import java.util.List;

public enum FluxProjectileTrail {
    NONE("none", "None"),
    FLAME("flame", "Flame"),
    SOUL_FLAME("soul_flame", "Soul Flame"),
    END_ROD("end_rod", "End Rod"),
    ENCHANT("enchant", "Enchant"),
    WITCH("witch", "Witch"),
    SMOKE("smoke", "Smoke"),
    LIGHT("light", "Light");

    private final String id;
    private final String displayName;

    FluxProjectileTrail(String id, String displayName) {
        this.id = id;
        this.displayName = displayName;
    }

    public String id() { return id; }
    public String displayName() { return displayName; }
    public boolean isLight() { return this == LIGHT; }

    /**
     * Every constant in declaration order, NONE included.
     */
    public static List<FluxProjectileTrail> selectable() { return List.of(values()); }

    public static FluxProjectileTrail byId(String id) {
        return Arrays.stream(values()).filter(value -> value.id.equals(id)).findFirst().orElse(NONE);
    }
}
