package com.nortevia.spell.unified;

/**
 * Unified spell source.
 */
public enum SpellSource {
    /**
     * Where a unified spell comes from; MISSING marks a reference that no longer resolves.
     */
    BUILT_IN,
    FLUXOGRAM,
    MISSING
}
