/*
 * Answers fire questions about ritual layout points. Each point is resolved to a world position
 * through RitualLayoutValidator and matched against the context's lit brazier positions, and the
 * block entity at the match is asked about its state. The single-point checks all go through
 * getBrazierAt, and the all, count and missing helpers loop over them, so a point with no matching
 * brazier counts as unlit. Nothing is cached; every call reads the level again.
 */
package com.nortevia.ritual;

import com.nortevia.block.entity.RitualBrazierBlockEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;

public class RitualBrazierRequirement {
    private RitualBrazierRequirement() {
    }

    /**
     * Returns isBurning of the brazier that getBrazierAt found. When no lit position matches, the
     * null block entity fails the instanceof test and the answer is false.
     */
    public static boolean hasNormalFireAt(ServerLevel level, RitualContext context, DetectedRitualShape shape, RitualLayoutPoint point) {
        BlockEntity blockEntity = getBrazierAt(level, context, shape, point);

        if (blockEntity instanceof RitualBrazierBlockEntity brazier) {
            return brazier.isBurning();
        }

        return false;
    }

    public static boolean hasSoulFireAt(ServerLevel level, RitualContext context, DetectedRitualShape shape, RitualLayoutPoint point) {
        BlockEntity blockEntity = getBrazierAt(level, context, shape, point);

        if (blockEntity instanceof RitualBrazierBlockEntity brazier) {
            return brazier.isBurning();
        }

        return false;
    }

    public static boolean hasAnyFireAt(ServerLevel level, RitualContext context, DetectedRitualShape shape, RitualLayoutPoint point) {
        BlockEntity blockEntity = getBrazierAt(level, context, shape, point);

        if (blockEntity instanceof RitualBrazierBlockEntity brazier) {
            return brazier.isBurning();
        }

        return false;
    }

    /**
     * Reads isSoulBeingConsumed instead of isBurning, with the same false result when no brazier
     * matches.
     */
    public static boolean hasSoulBeingConsumedAt(ServerLevel level, RitualContext context, DetectedRitualShape shape, RitualLayoutPoint point) {
        BlockEntity blockEntity = getBrazierAt(level, context, shape, point);

        if (blockEntity instanceof RitualBrazierBlockEntity brazier) {
            return brazier.isSoulBeingConsumed();
        }

        return false;
    }

    /**
     * Stops at the first unlit point. With no points given the loop never runs and the result is
     * true.
     */
    public static boolean hasNormalFireAtAll(ServerLevel level, RitualContext context, DetectedRitualShape shape, RitualLayoutPoint... points) {
        for (RitualLayoutPoint point : points) {
            if (!hasNormalFireAt(level, context, shape, point)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Same early stop and empty-array rule as hasNormalFireAtAll, built on hasSoulFireAt.
     */
    public static boolean hasSoulFireAtAll(ServerLevel level, RitualContext context, DetectedRitualShape shape, RitualLayoutPoint... points) {
        for (RitualLayoutPoint point : points) {
            if (!hasSoulFireAt(level, context, shape, point)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Counts without stopping early, and a point passed twice is counted twice; for example, three
     * points where two braziers burn give 2.
     */
    public static int countNormalFireAt(ServerLevel level, RitualContext context, DetectedRitualShape shape, RitualLayoutPoint... points) {
        int count = 0;

        for (RitualLayoutPoint point : points) {
            if (hasNormalFireAt(level, context, shape, point)) {
                count++;
            }
        }

        return count;
    }

    public static int countSoulFireAt(ServerLevel level, RitualContext context, DetectedRitualShape shape, RitualLayoutPoint... points) {
        int count = 0;

        for (RitualLayoutPoint point : points) {
            if (hasSoulFireAt(level, context, shape, point)) {
                count++;
            }
        }

        return count;
    }

    /**
     * Returns the points that fail hasNormalFireAt, in argument order, in a new mutable list; an
     * empty list means every point is lit.
     */
    public static List<RitualLayoutPoint> findMissingNormalFirePoints(ServerLevel level, RitualContext context, DetectedRitualShape shape, RitualLayoutPoint... points) {
        List<RitualLayoutPoint> missing = new ArrayList<>();

        for (RitualLayoutPoint point : points) {
            if (!hasNormalFireAt(level, context, shape, point)) {
                missing.add(point);
            }
        }

        return missing;
    }

    public static List<RitualLayoutPoint> findMissingSoulFirePoints(ServerLevel level, RitualContext context, DetectedRitualShape shape, RitualLayoutPoint... points) {
        List<RitualLayoutPoint> missing = new ArrayList<>();

        for (RitualLayoutPoint point : points) {
            if (!hasSoulFireAt(level, context, shape, point)) {
                missing.add(point);
            }
        }

        return missing;
    }

    /**
     * Only positions the context lists as lit are searched, so a burning brazier missing from that
     * list is not found. A position matches when its m_123341_ and m_123343_ equal the target's
     * and m_123342_ differs by at most one; dx and dz are absolute values, so dx <= 0 holds only
     * at 0. The first match in list order wins, and no match returns null.
     */
    private static BlockEntity getBrazierAt(ServerLevel level, RitualContext context, DetectedRitualShape shape, RitualLayoutPoint point) {
        BlockPos target = RitualLayoutValidator.getTargetPosition(context, shape, point);

        for (BlockPos brazierPos : context.getLitBrazierPositions()) {
            int dx = Math.abs(brazierPos.m_123341_() - target.m_123341_());
            int dy = Math.abs(brazierPos.m_123342_() - target.m_123342_());
            int dz = Math.abs(brazierPos.m_123343_() - target.m_123343_());

            if (dx <= 0 && dy <= 1 && dz <= 0) {
                return level.m_7702_(brazierPos);
            }
        }

        return null;
    }
}
