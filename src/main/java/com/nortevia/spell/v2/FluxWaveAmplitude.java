/*
 * Offers the amplitude choices for a wave setting, each with an id, a label and a distance in
 * blocks from 0.25 to 10. A stored id is resolved with byId, and the numeric size is read through
 * blocks. selectable returns all thirteen constants in declaration order, smallest first.
 */
package com.nortevia.spell.v2;

import java.util.Arrays;
import java.util.List;

public enum FluxWaveAmplitude {
    QUARTER("quarter", "0.25 blocks", 0.25D),
    HALF("half", "0.5 blocks", 0.5D),
    ONE("one", "1 block", 1.0D),
    ONE_HALF("one_half", "1.5 blocks", 1.5D),
    TWO("two", "2 blocks", 2.0D),
    THREE("three", "3 blocks", 3.0D),
    FOUR("four", "4 blocks", 4.0D),
    FIVE("five", "5 blocks", 5.0D),
    SIX("six", "6 blocks", 6.0D),
    SEVEN("seven", "7 blocks", 7.0D),
    EIGHT("eight", "8 blocks", 8.0D),
    NINE("nine", "9 blocks", 9.0D),
    TEN("ten", "10 blocks", 10.0D);

    private final String id;
    private final String displayName;
    private final double blocks;

    FluxWaveAmplitude(String id, String displayName, double blocks) {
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

    public static List<FluxWaveAmplitude> selectable() {
        return List.of(values());
    }

    /**
     * Matching is exact and case-sensitive. An unknown or null id gives ONE (1 block), not the
     * first constant.
     */
    public static FluxWaveAmplitude byId(String id) {
        return Arrays.stream(values()).filter(value -> value.id.equals(id)).findFirst().orElse(ONE);
    }
}
