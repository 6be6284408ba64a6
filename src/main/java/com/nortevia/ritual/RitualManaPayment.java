/*
 * Outcome of charging a ritual's mana: whether it went through, how much each source gave, and why
 * it failed.
 */
package com.nortevia.ritual;

public record RitualManaPayment(
        boolean paid,
        int altarManaConsumed,
        int playerManaConsumed,
        String failureReason
) {
    public int totalConsumed() {
        return altarManaConsumed + playerManaConsumed;
    }

    public static RitualManaPayment free() {
        return new RitualManaPayment(true, 0, 0, "");
    }

    public static RitualManaPayment failed(String reason) {
        // A null reason falls back to a fixed message, and both amounts stay zero.
        return new RitualManaPayment(false, 0, 0, reason == null ? "mana snapshot changed" : reason);
    }
}
