/*
 * Collects every ritual or signature that matches at one focus and orders them so the most
 * specific match comes first. The three list builders differ only in what they ask of each
 * candidate: signature find, ritual matchCandidate or ritual structuralCandidate. Each one sorts
 * with compareSpecificity and returns an unmodifiable copy. firstCompleteMatch builds that sorted
 * list, logs a warning when more than one signature matched, and returns the head. describe and
 * shortWinnerSummary turn results into text for logs and messages.
 */
package com.nortevia.ritual.matching;

import com.nortevia.IMode;
import com.nortevia.ritual.Ritual;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

public final class RitualConflictResolver {
    private RitualConflictResolver() {}

    public static List<RitualMatchResult> completeMatches(ServerLevel level, BlockPos focus, Collection<RitualSignature> signatures) {
        List<RitualMatchResult> matches = new ArrayList<>();
        for (RitualSignature signature : signatures) {
            signature.find(level, focus).ifPresent(matches::add);
        }
        matches.sort(RitualConflictResolver::compareSpecificity);
        return List.copyOf(matches);
    }

    public static List<RitualMatchResult> completeRitualMatches(ServerLevel level, BlockPos focus, Collection<Ritual> rituals) {
        List<RitualMatchResult> matches = new ArrayList<>();
        for (Ritual ritual : rituals) {
            ritual.matchCandidate(level, focus).ifPresent(matches::add);
        }
        matches.sort(RitualConflictResolver::compareSpecificity);
        return List.copyOf(matches);
    }

    public static List<RitualMatchResult> structuralRitualMatches(ServerLevel level, BlockPos focus, Collection<Ritual> rituals) {
        List<RitualMatchResult> matches = new ArrayList<>();
        for (Ritual ritual : rituals) {
            ritual.structuralCandidate(level, focus).ifPresent(matches::add);
        }
        matches.sort(RitualConflictResolver::compareSpecificity);
        return List.copyOf(matches);
    }

    public static Optional<RitualMatchResult> firstCompleteMatch(ServerLevel level, BlockPos focus, Collection<RitualSignature> signatures) {
        List<RitualMatchResult> matches = completeMatches(level, focus, signatures);
        logConflicts(level, focus, matches);
        return matches.stream().findFirst();
    }

    /**
     * Stays silent for zero or one match. Otherwise it logs a header, then one line per match with
     * index 0 labelled WINNER, which is correct only if the list is already sorted the way
     * completeMatches sorts it.
     */
    public static void logConflicts(ServerLevel level, BlockPos focus, Collection<RitualMatchResult> matches) {
        if (matches.size() <= 1) {
            return;
        }
        IMode.LOGGER.warn("[RitualMatching] {} complete ritual signatures matched at {} in {}.",
                matches.size(), focus, level.m_46472_().m_135782_());
        int index = 0;
        for (RitualMatchResult match : matches) {
            IMode.LOGGER.warn("[RitualMatching] {} {} {}", index == 0 ? "WINNER" : "candidate", index, describe(match));
            index++;
        }
    }

    /**
     * Expects the winner to come first in iteration order. For debug names A, B, C it returns "A
     * wins over B, C". A single match gives "A wins over none", and so does any case where the
     * other names join to a blank string.
     */
    public static String shortWinnerSummary(Collection<RitualMatchResult> matches) {
        if (matches.isEmpty()) {
            return "no matching ritual";
        }
        RitualMatchResult winner = matches.iterator().next();
        String others = matches.stream()
                .skip(1)
                .map(RitualMatchResult::debugName)
                .collect(Collectors.joining(", "));
        return winner.debugName() + " wins over " + (others.isBlank() ? "none" : others);
    }

    /**
     * A blank book entry prints as missing. The shape count and shapeSpecificity are printed
     * separately because the custom factories can make them differ.
     */
    public static String describe(RitualMatchResult match) {
        return match.debugName()
                + " [" + match.ritualId() + "]"
                + " priority=" + match.priority()
                + " book=" + (match.bookEntry().isBlank() ? "missing" : match.bookEntry())
                + " shapes=" + match.shapes().size()
                + " shapeSpecificity=" + match.shapeSpecificity()
                + " componentSpecificity=" + match.componentSpecificity();
    }

    /**
     * Higher shapeSpecificity sorts first, then higher componentSpecificity, then lower priority,
     * then ritual id alphabetically, so distinct ids always get a fixed order. Example: two
     * results with 3 shapes and 2 components, priorities 330 and 400, put the 330 one first.
     */
    private static int compareSpecificity(RitualMatchResult left, RitualMatchResult right) {
        int shape = Integer.compare(right.shapeSpecificity(), left.shapeSpecificity());
        if (shape != 0) {
            return shape;
        }
        int components = Integer.compare(right.componentSpecificity(), left.componentSpecificity());
        if (components != 0) {
            return components;
        }
        int priority = Integer.compare(left.priority(), right.priority());
        if (priority != 0) {
            return priority;
        }
        return left.ritualId().compareTo(right.ritualId());
    }
}
