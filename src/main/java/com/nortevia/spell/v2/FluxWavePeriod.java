/*
 * Offers the period choices for a wave setting as durations from 0.25 to 10 seconds, stored as
 * game ticks at 20 per second. byId restores a saved choice by id, and ticks gives the length used
 * for timing.
 */
package com.nortevia.spell.v2;

import java.util.Arrays;
import java.util.List;

public enum FluxWavePeriod {
    QUARTER("quarter", "0.25 seconds", 5),
    HALF("half", "0.5 seconds", 10),
    ONE("one", "1 second", 20),
    ONE_HALF("one_half", "1.5 seconds", 30),
    TWO("two", "2 seconds", 40),
    THREE("three", "3 seconds", 60),
    FOUR("four", "4 seconds", 80),
    FIVE("five", "5 seconds", 100),
    SIX("six", "6 seconds", 120),
    SEVEN("seven", "7 seconds", 140),
    EIGHT("eight", "8 seconds", 160),
    NINE("nine", "9 seconds", 180),
    TEN("ten", "10 seconds", 200);

    private final String id;
    private final String displayName;
    /**
     * Equals the label's seconds times 20; for example, 1.5 seconds is 30 ticks and 0.25 seconds
     * is 5 ticks.
     */
    private final int ticks;

    FluxWavePeriod(String id, String displayName, int ticks) {
        this.id = id;
        this.displayName = displayName;
        this.ticks = ticks;
    }

    public String id() {
        return id;
    }

    public String displayName() {
        return displayName;
    }

    public int ticks() {
        return ticks;
    }

    public static List<FluxWavePeriod> selectable() {
        return List.of(values());
    }

    public static FluxWavePeriod byId(String id) {
        // An id that matches nothing, including null, resolves to ONE, which is 20 ticks.
        return Arrays.stream(values()).filter(value -> value.id.equals(id)).findFirst().orElse(ONE);
    }
}
