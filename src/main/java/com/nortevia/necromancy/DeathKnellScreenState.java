/*
 * Immutable record of counts, command scope, guard radius and the last movement and stance orders
 * shown by a death-knell screen.
 */
package com.nortevia.necromancy;

public record DeathKnellScreenState(
        int aliveCount,
        int pendingCount,
        int finalMarchCount,
        int selectedCount,
        NecromancyCommandScope scope,
        int guardRadius,
        NecromancyMovementOrder lastMovementOrder,
        NecromancyCombatStance lastCombatStance,
        int affectedCount
) {
}
