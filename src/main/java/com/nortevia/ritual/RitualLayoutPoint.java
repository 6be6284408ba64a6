package com.nortevia.ritual;

/** Named locations on a ritual layout. */
public enum RitualLayoutPoint {
    /**
     * Outer ring plus centre, then the inner cardinal points.
     */
    CENTER, NORTH, SOUTH, EAST, WEST, NORTH_EAST, NORTH_WEST, SOUTH_EAST, SOUTH_WEST,
    INNER_NORTH, INNER_SOUTH, INNER_EAST, INNER_WEST
}
