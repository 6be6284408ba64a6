package com.nortevia.ritual;

/**
 * Known ritual shape families.
 *
 * The enum controls supported scan logic and limit selection, while concrete
 * offsets are generated dynamically based on size at runtime.
 */
public enum RitualShape {
    /**
     * Declaration order is not the detection priority; RitualScanner checks PENTAGRAM first and
     * SQUARE last.
     */
    SQUARE,
    DIAMOND,
    CIRCLE,
    CROSS,
    PENTAGRAM
}
