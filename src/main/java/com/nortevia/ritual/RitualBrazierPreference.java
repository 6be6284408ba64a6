/*
 * Says which fire a layout point's brazier should burn, with a penalty for the wrong fire and a
 * bonus for the preferred one. The factories set the penalty to 8 for normal or soul, to 0 for
 * any, and the bonus to 0.
 */
package com.nortevia.ritual;

public record RitualBrazierPreference(
        RitualLayoutPoint point,
        RitualPreferredFire preferredFire,
        int wrongFirePenalty,
        int preferredFireBonus
) {
    public static RitualBrazierPreference normal(RitualLayoutPoint point) {
        return new RitualBrazierPreference(point, RitualPreferredFire.NORMAL, 8, 0);
    }

    public static RitualBrazierPreference soul(RitualLayoutPoint point) {
        return new RitualBrazierPreference(point, RitualPreferredFire.SOUL, 8, 0);
    }

    public static RitualBrazierPreference any(RitualLayoutPoint point) {
        return new RitualBrazierPreference(point, RitualPreferredFire.ANY, 0, 0);
    }
}
