package com.nortevia.ritual;

/**
 * rolledValue is in [0, 100); failed is already decided by the result that rolled it.
 */
public record RitualInstabilityRoll(double rolledValue, boolean failed) {}
