/*
 * Tag returned by RitualTarget.type(); the three records here use PLAYER, COORDINATE and CUBOID.
 */
package com.nortevia.ritual.target;

public enum RitualTargetType {
    SELF,
    PLAYER,
    COORDINATE,
    CUBOID,
    ENTITY,
    ENTITY_TYPE,
    AREA,
    DIMENSION
}
