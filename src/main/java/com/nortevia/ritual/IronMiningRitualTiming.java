/*
 * Holds the single constant EFFECT_TOTAL_TICKS, 300, and cannot be instantiated.
 */
package com.nortevia.ritual;

public final class IronMiningRitualTiming {
    public static final int EFFECT_TOTAL_TICKS = 300;

    private IronMiningRitualTiming() {
    }
}
