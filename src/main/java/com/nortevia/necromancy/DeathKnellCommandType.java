/*
 * Enumerates the command kinds and decodes them from integer ordinals, so the constant order
 * defines each number.
 */
package com.nortevia.necromancy;

public enum DeathKnellCommandType {
    SET_MOVEMENT,
    SET_STANCE,
    SET_SCOPE,
    CYCLE_RADIUS,
    CLEAR_SELECTION,
    DESTROY;

    public static DeathKnellCommandType byOrdinal(final int ordinal) {
        final DeathKnellCommandType[] values = values();
        // Out-of-range input such as -1 or 6 yields SET_MOVEMENT instead of throwing.
        if (ordinal < 0 || ordinal >= values.length) {
            return SET_MOVEMENT;
        }
        return values[ordinal];
    }
}
