/*
 * Builds a multi-line text report of how ritual signatures match around a focus position. It lists
 * complete matches in the order given, calling the first the winner. For each complete match it
 * then adds instability, mana and herb affinity details gathered from other ritual helpers. Next
 * come signatures whose shape alone is detected, and finally a checklist of every ritual passed
 * in.
 */
package com.nortevia.ritual;

import com.nortevia.mana.AltarManaManager;
import com.nortevia.ritual.matching.RitualMatchResult;
import com.nortevia.ritual.matching.RitualSignature;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

public final class RitualDebugFormatter {
    private RitualDebugFormatter() {
    }

    public static String report(ServerLevel level, BlockPos focusPos, List<Ritual> rituals, List<RitualMatchResult> completeMatches) {
        StringBuilder builder = new StringBuilder();
        builder.append("Ritual debug @ ").append(focusPos.m_123344_()).append(" in ").append(level.m_46472_().m_135782_()).append('\n');

        if (completeMatches.isEmpty()) {
            builder.append("Complete matches: none\n");
        } else {
            // Order comes from the caller; entry 0 is labelled WINNER without any priority
            // comparison here.
            builder.append("Complete matches, sorted by priority:\n");
            for (int i = 0; i < completeMatches.size(); i++) {
                RitualMatchResult match = completeMatches.get(i);
                builder.append(i == 0 ? "  WINNER: " : "  candidate: ")
                        .append(match.debugName())
                        .append(" [")
                        .append(match.ritualId())
                        .append("]")
                        .append(" priority=")
                        .append(match.priority())
                        .append(" book=")
                        .append(match.bookEntry().isBlank() ? "missing" : match.bookEntry())
                        .append('\n');
            }
        }

        // Collects signatures that are not complete matches but whose shape alone is detected at
        // the focus. Rituals without a signature are skipped, and a signature counts as complete
        // when any match has the same id.
        List<RitualSignature> shapeOnly = new ArrayList<>();
        for (Ritual ritual : rituals) {
            if (ritual.signature().isEmpty()) {
                continue;
            }
            RitualSignature signature = ritual.signature().get();
            boolean complete = completeMatches.stream().anyMatch(match -> match.ritualId().equals(signature.id()));
            if (!complete && signature.detectShapeOnly(level, focusPos).isPresent()) {
                shapeOnly.add(signature);
            }
        }

        if (!completeMatches.isEmpty()) {
            builder.append("Instability / herb affinity report:\n");
            for (RitualMatchResult match : completeMatches) {
                // A match whose id belongs to no ritual in the list is skipped without any output.
                Ritual ritual = ritualFor(rituals, match.ritualId());
                if (ritual == null) {
                    continue;
                }

                // The profile may be null here; it is still passed to profileSummary, and only the
                // detailed block below checks for null.
                var profile = ritual.instabilityProfile();
                builder.append("  ").append(match.ritualId()).append(": ")
                        .append(RitualInstabilityDebugFormatter.profileSummary(profile))
                        .append('\n');
                builder.append("    mana: ")
                        .append(RitualManaCosts.costSummary(match.ritualId()))
                        .append(", nearbyAltarMana=")
                        .append(AltarManaManager.nearestStoredMana(level, focusPos))
                        .append('\n');

                // Affinity lines appear only for ritual ids that RitualAffinityData knows.
                if (RitualAffinityData.hasRitual(match.ritualId())) {
                    builder.append("    affinities: ")
                            .append(RitualAffinityData.affinitySummary(match.ritualId()))
                            .append('\n');
                    builder.append("    herbs: ").append(RitualAffinityData.tierSummary(match.ritualId())).append('\n');
                    builder.append("    all tiers: ").append(RitualAffinityData.detailedTierSummary(match.ritualId())).append('\n');
                }

                // The detailed calculation runs only for a non-null profile that reports enabled.
                if (profile != null && profile.enabled()) {
                    RitualInstabilityContext instabilityContext = RitualInstabilityContext.capture(level, focusPos, null, match.ritualId(), match, profile);
                    RitualInstabilityResult result = RitualInstabilityCalculator.calculate(instabilityContext);
                    builder.append("    result: ").append(result.debugSummary()).append('\n');
                    // The trace is split on any line break (\R), and each non-blank line is
                    // indented six spaces under the result line.
                    for (String line : RitualInstabilityDebugTrace.format(match.ritualId(), true, result, null, null, null, null).split("\\R")) {
                        if (!line.isBlank()) {
                            builder.append("      ").append(line).append('\n');
                        }
                    }
                }
            }
        }

        if (!shapeOnly.isEmpty()) {
            builder.append("Shape-only matches blocked by missing/wrong components:\n");
            for (RitualSignature signature : shapeOnly) {
                builder.append("  partial: ").append(signature.checklistDebug()).append('\n');
            }
        }

        // Printed only when neither the complete nor the shape-only section had entries.
        if (completeMatches.isEmpty() && shapeOnly.isEmpty()) {
            builder.append("No signature even matched the shape stack.\n");
        }

        // The checklist covers every ritual in input order, including those with no signature.
        builder.append("\nRegistered signature checklist:\n");
        for (Ritual ritual : rituals) {
            if (ritual.signature().isPresent()) {
                builder.append("  - ").append(ritual.signature().get().checklistDebug()).append('\n');
            } else {
                builder.append("  - ").append(ritual.getName()).append(" has NO SIGNATURE\n");
            }
        }

        return builder.toString();
    }

    /**
     * Linear search returning the first ritual whose signature id equals ritualId, or null when
     * none does.
     */
    private static Ritual ritualFor(List<Ritual> rituals, String ritualId) {
        for (Ritual ritual : rituals) {
            if (ritual.signature().isPresent() && ritual.signature().get().id().equals(ritualId)) {
                return ritual;
            }
        }
        return null;
    }
}
