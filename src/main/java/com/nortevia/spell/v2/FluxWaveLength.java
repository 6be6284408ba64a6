/*
 * Offers the length choices for a wave setting, from 5 to 80 blocks in ten steps, each with an id
 * and a label matching its block count. byId turns a stored id back into a constant, and blocks
 * supplies the distance as a double.
 */
package com.nortevia.spell.v2;

import java.util.Arrays;
import java.util.List;

public enum FluxWaveLength {
    FIVE("five", "5 blocks", 5.0D),
    TEN("ten", "10 blocks", 10.0D),
    FIFTEEN("fifteen", "15 blocks", 15.0D),
    TWENTY("twenty", "20 blocks", 20.0D),
    THIRTY("thirty", "30 blocks", 30.0D),
    FORTY("forty", "40 blocks", 40.0D),
    FIFTY("fifty", "50 blocks", 50.0D),
    SIXTY("sixty", "60 blocks", 60.0D),
    SEVENTY("seventy", "70 blocks", 70.0D),
    EIGHTY("eighty", "80 blocks", 80.0D);

    private final String id;
    private final String displayName;
    private final double blocks;

    FluxWaveLength(String id, String displayName, double blocks) {
        this.id = id;
        this.displayName = displayName;
        this.blocks = blocks;
    }

    public String id() {
        return id;
    }

    public String displayName() {
        return displayName;
    }

    public double blocks() {
        return blocks;
    }

    public static List<FluxWaveLength> selectable() {
        return List.of(values());
    }

    /**
     * An unmatched or null id resolves to TEN (10 blocks). Matching is exact, so letter case must
     * agree.
     */
    public static FluxWaveLength byId(String id) {
        return Arrays.stream(values()).filter(value -> value.id.equals(id)).findFirst().orElse(TEN);
    }
}
