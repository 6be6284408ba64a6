package com.nortevia.ritual;

import java.util.List;

/**
 * The offerings' share of a ritual's instability: each tray's contribution, the subtotal by
 * offering mode, and the sum before and after the clamp.
 */
public record RitualOfferingInstability(
        List<RitualOfferingContribution> contributions,
        double exactRequiredModifier,
        double choiceRequiredModifier,
        double optionalModifier,
        double rawSubtotal,
        double clampedSubtotal
) {
    /**
     * Every call to empty() returns this one instance. It has no contributions, and every figure
     * is 0.
     */
    private static final RitualOfferingInstability EMPTY =
            new RitualOfferingInstability(List.of(), 0.0D, 0.0D, 0.0D, 0.0D, 0.0D);

    public static RitualOfferingInstability empty() {
        return EMPTY;
    }
}
