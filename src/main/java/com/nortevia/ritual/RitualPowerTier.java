package com.nortevia.ritual;

/**
 * How much power a ritual draws, from none to extreme. Higher tiers need a higher zone to stay
 * stable.
 */
public enum RitualPowerTier {
    /**
     * Declared weakest first; ordinal() and compareTo follow this declaration order.
     */
    NONE,
    LOW,
    MEDIUM,
    HIGH,
    EXTREME
}
