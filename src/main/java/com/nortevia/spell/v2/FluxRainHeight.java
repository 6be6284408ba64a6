/*
 * Lists rain heights whose ids are plain number strings such as "25". byId falls back to DEFAULT,
 * which is BLOCKS_15 rather than the first constant.
 */
package com.nortevia.spell.v2;

import java.util.Arrays;
import java.util.List;

public enum FluxRainHeight {
    BLOCKS_10("10", "Height 10", 10),
    BLOCKS_15("15", "Height 15", 15),
    BLOCKS_20("20", "Height 20", 20),
    BLOCKS_25("25", "Height 25", 25),
    BLOCKS_30("30", "Height 30", 30),
    BLOCKS_50("50", "Height 50", 50),
    BLOCKS_70("70", "Height 70", 70),
    BLOCKS_100("100", "Height 100", 100);

    /**
     * Also the fallback for unknown or null ids in byId.
     */
    public static final FluxRainHeight DEFAULT = BLOCKS_15;

    private final String id;
    private final String displayName;
    private final int blocks;

    FluxRainHeight(String id, String displayName, int blocks) {
        this.id = id;
        this.displayName = displayName;
        this.blocks = blocks;
    }

    public String id() { return id; }
    public String displayName() { return displayName; }
    public int blocks() { return blocks; }
    public static List<FluxRainHeight> selectable() { return List.of(values()); }

    public static FluxRainHeight byId(String id) {
        return Arrays.stream(values()).filter(value -> value.id.equals(id)).findFirst().orElse(DEFAULT);
    }
}
