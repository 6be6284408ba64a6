package com.nortevia.spell.unified;

/** Gameplay taxonomy for spell slots. */
public enum SpellSlotType {
    /**
     * ANY acts as the unrestricted slot type, used for migrated legacy spells.
     */
    ANY,
    COMBAT,
    UTILITY,
    PASSIVE
}
