/*
 * Failure causes; WRONG_FIRE_MODE is the only one RitualFailureSystem tests directly, to trigger
 * fire backlash.
 */
package com.nortevia.ritual;

public enum RitualFailureType {
    WRONG_LAYOUT,
    WRONG_CHALK,
    WRONG_FIRE_MODE,
    MISSING_OFFERING,
    MISSING_COMPONENT,
    LOW_MANA,
    SHAPE_BROKEN,
    OFFERING_REMOVED,
    BRAZIER_EXTINGUISHED,
    CORE_REMOVED,
    CHANNEL_COLLAPSE,
    MANA_COLLAPSE,
    INSTABILITY_BACKLASH,
    OVERLOAD,
    UNKNOWN
}
