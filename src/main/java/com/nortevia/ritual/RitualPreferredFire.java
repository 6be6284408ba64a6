package com.nortevia.ritual;

/**
 * The fire a ritual prefers in a brazier: normal, soul, or either.
 */
public enum RitualPreferredFire {
    NORMAL,
    SOUL,
    /**
     * ANY stands for either fire, not a third kind of fire.
     */
    ANY
}
