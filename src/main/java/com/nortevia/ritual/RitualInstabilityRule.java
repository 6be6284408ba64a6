package com.nortevia.ritual;

import java.util.List;

@FunctionalInterface
public interface RitualInstabilityRule {
    /**
     * Returns the modifiers this rule contributes for one activation; an empty list means no
     * effect.
     */
    List<RitualInstabilityModifier> apply(RitualInstabilityContext context);
}
