/*
 * Carries one source-labelled, signed percentage change plus its player-facing description.
 */
package com.nortevia.ritual;

public record RitualInstabilityModifier(String source, double percentDelta, String description) {}
