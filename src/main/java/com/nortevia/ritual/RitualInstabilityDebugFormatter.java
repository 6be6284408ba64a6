/*
 * Formats one-line debug strings for instability profiles and results. A null or disabled profile
 * collapses to "instability=disabled", and a null result to "instability=not calculated", so
 * callers can log either object without checking it first.
 */
package com.nortevia.ritual;

public final class RitualInstabilityDebugFormatter {
    private RitualInstabilityDebugFormatter() {
    }

    public static String profileSummary(RitualInstabilityProfile profile) {
        if (profile == null || !profile.enabled()) {
            return "instability=disabled";
        }

        // The base is printed with a trailing "%", and each list or set field is rendered by its
        // own toString.
        return "instabilityProfile{"
            + "base="
            + profile.baseInstability()
            + "%, requiredMana="
            + profile.requiredMana()
            + ", tier="
            + profile.powerTier()
            + ", tags="
            + profile.tags()
            + ", gradeInputs="
            + profile.gradeInputs()
            + ", gradeInputPreferences="
            + profile.gradeInputPreferences()
            + ", brazierPreferences="
            + profile.brazierPreferences()
            + ", censerPreferences="
            + profile.censerPreferences()
            + "}";
    }

    public static String resultSummary(RitualInstabilityResult result) {
        // A non-null result supplies its own text through debugSummary.
        return result == null ? "instability=not calculated" : result.debugSummary();
    }
}
