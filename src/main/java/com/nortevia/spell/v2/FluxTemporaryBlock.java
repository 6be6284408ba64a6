/*
 * Defines the fixed set of blocks a spell setting can place temporarily, each pairing a stored
 * string id with a display label. A saved id is turned back into a constant with byId, and
 * selectable lists every choice in declaration order.
 */
package com.nortevia.spell.v2;

import java.util.Arrays;
import java.util.List;

public enum FluxTemporaryBlock {
    GLASS("glass", "Glass"),
    OBSIDIAN("obsidian", "Obsidian"),
    REDSTONE_BLOCK("redstone_block", "Redstone Block"),
    WATER_BLOCK("water_block", "Water Block"),
    LAVA_BLOCK("lava_block", "Lava Block");

    private final String id;
    private final String displayName;

    FluxTemporaryBlock(String id, String displayName) {
        this.id = id;
        this.displayName = displayName;
    }

    public String id() {
        return id;
    }

    public String displayName() {
        return displayName;
    }

    public static List<FluxTemporaryBlock> selectable() {
        return List.of(GLASS, OBSIDIAN, REDSTONE_BLOCK, WATER_BLOCK, LAVA_BLOCK);
    }

    /**
     * Matching is exact and case-sensitive, and an unknown or null id falls back to GLASS.
     */
    public static FluxTemporaryBlock byId(String id) {
        return Arrays.stream(values()).filter(value -> value.id.equals(id)).findFirst().orElse(GLASS);
    }
}
