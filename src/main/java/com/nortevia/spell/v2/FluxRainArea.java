/*
 * Lists square rain areas whose id and display name are the same "NxN" text. size() gives N, and
 * byId falls back to AREA_5 for unknown or null ids.
 */
package com.nortevia.spell.v2;

import java.util.Arrays;
import java.util.List;

public enum FluxRainArea {
    AREA_5("5x5", "5x5", 5),
    AREA_10("10x10", "10x10", 10),
    AREA_20("20x20", "20x20", 20),
    AREA_30("30x30", "30x30", 30),
    AREA_40("40x40", "40x40", 40),
    AREA_50("50x50", "50x50", 50),
    AREA_60("60x60", "60x60", 60),
    AREA_70("70x70", "70x70", 70);

    private final String id;
    private final String displayName;
    private final int size;

    FluxRainArea(String id, String displayName, int size) {
        this.id = id;
        this.displayName = displayName;
        this.size = size;
    }

    public String id() { return id; }
    public String displayName() { return displayName; }
    /**
     * Side length, e.g. AREA_20 gives 20 for a 20x20 area.
     */
    public int size() { return size; }

    public static List<FluxRainArea> selectable() { return List.of(values()); }

    public static FluxRainArea byId(String id) {
        return Arrays.stream(values()).filter(value -> value.id.equals(id)).findFirst().orElse(AREA_5);
    }
}
