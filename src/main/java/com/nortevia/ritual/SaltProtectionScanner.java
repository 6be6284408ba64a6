/*
 * Flood-fills outward from the focus column through four neighbour steps, treating any position
 * with a salt line block among its probed heights as a wall. The fill returns not-enclosed as soon
 * as it dequeues a position more than MAX_SEARCH_DISTANCE away on either of the two compared axes.
 * If the queue empties first, the site counts as enclosed, and reduceSeverityIfProtected then
 * lowers a failure severity by one step.
 */
package com.nortevia.ritual;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Queue;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * Determines if the ritual site is enclosed by a perimeter of salt line blocks.
 * If the perimeter is found, the failure severity is reduced by one step.
 */
public class SaltProtectionScanner {
    private static final int MAX_SEARCH_DISTANCE = 24;

    private SaltProtectionScanner() {}

    public static RitualFailureSeverity reduceSeverityIfProtected(ServerLevel level, BlockPos focusPos, RitualFailureSeverity severity) {
        if (!isEnclosedBySalt(level, focusPos)) {
            return severity;
        }
        // MINOR is already the floor, so it stays MINOR.
        return switch (severity) {
            case MAJOR -> RitualFailureSeverity.MEDIUM;
            case MEDIUM -> RitualFailureSeverity.MINOR;
            case MINOR -> RitualFailureSeverity.MINOR;
        };
    }

    public static boolean isEnclosedBySalt(ServerLevel level, BlockPos focusPos) {
        BlockPos start = focusPos.m_7949_();
        // Salt at the start position counts as not enclosed, so the fill never begins from a wall.
        if (isSaltLineAtOrNear(level, start)) {
            return false;
        }

        Queue<BlockPos> open = new ArrayDeque<>();
        Set<BlockPos> visited = new HashSet<>();
        open.add(start);
        visited.add(start);

        while (!open.isEmpty()) {
            BlockPos current = open.remove();
            // Each axis is bounded separately: an offset of 25 on either one ends the search,
            // while 24 on both is still inside.
            if (Math.abs(current.m_123341_() - focusPos.m_123341_()) > MAX_SEARCH_DISTANCE ||
                Math.abs(current.m_123343_() - focusPos.m_123343_()) > MAX_SEARCH_DISTANCE) {
                return false;
            }

            tryVisit(level, current.m_122012_(), open, visited);
            tryVisit(level, current.m_122029_(), open, visited);
            tryVisit(level, current.m_122019_(), open, visited);
            tryVisit(level, current.m_122024_(), open, visited);
        }

        return true;
    }

    /**
     * Salt positions are never marked visited, so they are re-tested each time a neighbour reaches
     * them; this costs time but does not change the result. Each non-salt position is queued at
     * most once.
     */
    private static void tryVisit(ServerLevel level, BlockPos pos, Queue<BlockPos> open, Set<BlockPos> visited) {
        BlockPos immutable = pos.m_7949_();
        if (visited.contains(immutable)) {
            return;
        }
        if (isSaltLineAtOrNear(level, immutable)) {
            return;
        }
        visited.add(immutable);
        open.add(immutable);
    }

    /**
     * The probes cover offsets −1 to +1 of the expected position, and any probed block whose path
     * string from that call chain contains "salt_line" counts.
     */
    public static boolean isSaltLineAtOrNear(ServerLevel level, BlockPos expectedPos) {
        for (BlockPos checkPos : BlockPos.m_121940_(expectedPos.m_7918_(0, -1, 0), expectedPos.m_7918_(0, 1, 0))) {
            String path = level.m_8055_(checkPos).m_60734_().m_204297_().m_205785_().m_135782_().m_135815_();
            if (path.equals("salt_line") || path.contains("salt_line")) {
                return true;
            }
        }
        return false;
    }
}
