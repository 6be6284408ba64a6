/*
 * Holds one constant: Coal Mining's total effect length, 300 ticks.
 */
package com.nortevia.ritual;

public final class CoalMiningRitualTiming {
    public static final int EFFECT_TOTAL_TICKS = 300;

    private CoalMiningRitualTiming() {
    }
}
