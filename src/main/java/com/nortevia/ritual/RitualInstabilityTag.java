package com.nortevia.ritual;

/**
 * Categories used by hasTag to select instability rules.
 */
public enum RitualInstabilityTag {
    BASIC, NATURE, LIGHT, FIRE, PURIFICATION, WATER, WEATHER,
    OCCULT, DEATH, CURSE, TELEPORT, SOUL, MINING, DESTRUCTION,
    HIGH_TIER, NIGHT
}
