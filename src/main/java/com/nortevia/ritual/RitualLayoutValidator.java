/*
 * Checks whether trays, lit braziers and anchors stand at named layout points around a ritual's
 * origin brazier. Each check first turns a RitualLayoutPoint into a block position, using fixed
 * offsets for the cross shape or offsets scaled by the shape size otherwise. It then scans the
 * matching position list held by the RitualContext for an entry within a horizontal tolerance. The
 * single-point checks feed the all-of, count and missing-point helpers, which in turn back the
 * fixed corner and axis checks. Every method is static and keeps no state of its own.
 */
package com.nortevia.ritual;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;

public class RitualLayoutValidator {
    /**
     * Outer points (the four axes and four corners) sit this many blocks beyond the shape size, so
     * a size-3 shape puts them 5 blocks from the origin.
     */
    public static final int OUTER_COMPONENT_OFFSET = 2;

    /**
     * With tolerance 0 the x and z coordinates must match exactly; the plural, count,
     * missing-point and corner helpers all use this default.
     */
    private static final int DEFAULT_TOLERANCE = 0;

    private RitualLayoutValidator() {
    }


    public static boolean hasTrayAt(RitualContext context, DetectedRitualShape shape, RitualLayoutPoint point) {
        return hasTrayAt(context, shape, point, DEFAULT_TOLERANCE);
    }

    /**
     * The tolerance widens only the x and z match, and the target is recomputed on every call from
     * the context's origin brazier.
     */
    public static boolean hasTrayAt(RitualContext context, DetectedRitualShape shape, RitualLayoutPoint point, int tolerance) {
        BlockPos target = getTargetPosition(context, shape, point);
        return containsPosition(context.getTrayPositions(), target, tolerance);
    }

    public static boolean hasBrazierAt(RitualContext context, DetectedRitualShape shape, RitualLayoutPoint point) {
        return hasBrazierAt(context, shape, point, DEFAULT_TOLERANCE);
    }

    public static boolean hasBrazierAt(RitualContext context, DetectedRitualShape shape, RitualLayoutPoint point, int tolerance) {
        BlockPos target = getTargetPosition(context, shape, point);
        return containsPosition(context.getLitBrazierPositions(), target, tolerance);
    }

    public static boolean hasAnchorAt(RitualContext context, DetectedRitualShape shape, RitualLayoutPoint point) {
        return hasAnchorAt(context, shape, point, DEFAULT_TOLERANCE);
    }

    /**
     * Anchors come as RitualAnchorData entries rather than a plain position list, so this loop
     * does the work of containsPosition by reading each anchor's position.
     */
    public static boolean hasAnchorAt(RitualContext context, DetectedRitualShape shape, RitualLayoutPoint point, int tolerance) {
        BlockPos target = getTargetPosition(context, shape, point);
        
        for (RitualAnchorData anchor : context.getAnchors()) {
            if (isWithinTolerance(anchor.getPos(), target, tolerance)) {
                return true;
            }
        }
        
        return false;
    }


    /**
     * Stops at the first point without a tray; called with no points it returns true.
     */
    public static boolean hasTraysAt(RitualContext context, DetectedRitualShape shape, RitualLayoutPoint... points) {
        for (RitualLayoutPoint point : points) {
            if (!hasTrayAt(context, shape, point)) {
                return false;
            }
        }
        return true;
    }

    public static boolean hasBraziersAt(RitualContext context, DetectedRitualShape shape, RitualLayoutPoint... points) {
        for (RitualLayoutPoint point : points) {
            if (!hasBrazierAt(context, shape, point)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Each point is checked on its own, so passing the same point twice counts a brazier there
     * twice.
     */
    public static int countBraziersAt(RitualContext context, DetectedRitualShape shape, RitualLayoutPoint... points) {
        int count = 0;
        for (RitualLayoutPoint point : points) {
            if (hasBrazierAt(context, shape, point)) {
                count++;
            }
        }
        return count;
    }

    public static int countTraysAt(RitualContext context, DetectedRitualShape shape, RitualLayoutPoint... points) {
        int count = 0;
        for (RitualLayoutPoint point : points) {
            if (hasTrayAt(context, shape, point)) {
                count++;
            }
        }
        return count;
    }


    /**
     * Keeps the order of the given points, so callers can report exactly which spots lack a lit
     * brazier; an empty list means all are present.
     */
    public static List<RitualLayoutPoint> findMissingBrazierPoints(
            RitualContext context,
            DetectedRitualShape shape,
            RitualLayoutPoint... points
    ) {
        List<RitualLayoutPoint> missing = new ArrayList<>();
        
        for (RitualLayoutPoint point : points) {
            if (!hasBrazierAt(context, shape, point)) {
                missing.add(point);
            }
        }
        
        return missing;
    }

    public static List<RitualLayoutPoint> findMissingTrayPoints(
            RitualContext context,
            DetectedRitualShape shape,
            RitualLayoutPoint... points
    ) {
        List<RitualLayoutPoint> missing = new ArrayList<>();
        
        for (RitualLayoutPoint point : points) {
            if (!hasTrayAt(context, shape, point)) {
                missing.add(point);
            }
        }
        
        return missing;
    }


    /**
     * All four outer corners must hold a tray at exact x and z; a single missing corner fails the
     * whole check.
     */
    public static boolean hasTraysOnFourOuterCorners(RitualContext context, DetectedRitualShape shape) {
        return hasTraysAt(
                context, 
                shape, 
                RitualLayoutPoint.NORTH_EAST, 
                RitualLayoutPoint.NORTH_WEST, 
                RitualLayoutPoint.SOUTH_EAST, 
                RitualLayoutPoint.SOUTH_WEST
        );
    }

    public static boolean hasBraziersNorthSouth(RitualContext context, DetectedRitualShape shape) {
        return hasBraziersAt(context, shape, RitualLayoutPoint.NORTH, RitualLayoutPoint.SOUTH);
    }

    public static boolean hasBraziersEastWest(RitualContext context, DetectedRitualShape shape) {
        return hasBraziersAt(context, shape, RitualLayoutPoint.EAST, RitualLayoutPoint.WEST);
    }


    /**
     * The cross shape ignores the shape size and uses its own fixed offsets; every other shape
     * scales from getSize.
     */
    public static BlockPos getTargetPosition(
            RitualContext context, 
            DetectedRitualShape shape, 
            RitualLayoutPoint point
    ) {
        if (shape.getShape() == RitualShape.CROSS) {
            return getCrossTargetPosition(context.getOriginBrazierPos(), point);
        }

        return getTargetPosition(context.getOriginBrazierPos(), shape.getSize(), point);
    }

    // The cross layout uses fixed offsets; its southern arm is longer than the northern one.
    private static BlockPos getCrossTargetPosition(BlockPos origin, RitualLayoutPoint point) {
        // From the origin, the north arm ends 4 blocks toward negative z, the south arm 7 blocks
        // toward positive z, and the east and west arms 5 blocks along x.
        int north = 4;
        int south = 7;
        int side = 5;

        // Both switches are expressions over every RitualLayoutPoint constant, so a new constant
        // must be added to each of them or the class stops compiling.
        return switch (point) {
            case CENTER -> origin;
            case NORTH -> origin.m_7918_(0, 0, -north);
            case SOUTH -> origin.m_7918_(0, 0, south);
            case EAST -> origin.m_7918_(side, 0, 0);
            case WEST -> origin.m_7918_(-side, 0, 0);
            case NORTH_EAST -> origin.m_7918_(side, 0, -north);
            case NORTH_WEST -> origin.m_7918_(-side, 0, -north);
            case SOUTH_EAST -> origin.m_7918_(side, 0, south);
            case SOUTH_WEST -> origin.m_7918_(-side, 0, south);
            // The inner points are 1 block north, east and west of the origin and 2 blocks south.
            case INNER_NORTH -> origin.m_7918_(0, 0, -Math.max(1, 1));
            case INNER_SOUTH -> origin.m_7918_(0, 0, Math.max(1, 2));
            case INNER_EAST -> origin.m_7918_(Math.max(1, 1), 0, 0);
            case INNER_WEST -> origin.m_7918_(-Math.max(1, 1), 0, 0);
        };
    }

    public static BlockPos getTargetPosition(BlockPos origin, int shapeSize, RitualLayoutPoint point) {
        // Sizes below 1 act as 1, so a size of 0 still gives outer offsets of 3 and inner offsets
        // of 1.
        int size = Math.max(1, shapeSize);
        int outer = size + OUTER_COMPONENT_OFFSET;
        // Integer division: size 4 gives inner 2 and outer 6, while size 3 gives inner 1 and outer
        // 5.
        int inner = Math.max(1, size / 2);

        // North and south move along z (north is negative) and east and west along x; corners
        // combine both outer offsets, and y never changes.
        return switch (point) {
            case CENTER -> origin;
            case NORTH -> origin.m_7918_(0, 0, -outer);
            case SOUTH -> origin.m_7918_(0, 0, outer);
            case EAST -> origin.m_7918_(outer, 0, 0);
            case WEST -> origin.m_7918_(-outer, 0, 0);
            case NORTH_EAST -> origin.m_7918_(outer, 0, -outer);
            case NORTH_WEST -> origin.m_7918_(-outer, 0, -outer);
            case SOUTH_EAST -> origin.m_7918_(outer, 0, outer);
            case SOUTH_WEST -> origin.m_7918_(-outer, 0, outer);
            case INNER_NORTH -> origin.m_7918_(0, 0, -inner);
            case INNER_SOUTH -> origin.m_7918_(0, 0, inner);
            case INNER_EAST -> origin.m_7918_(inner, 0, 0);
            case INNER_WEST -> origin.m_7918_(-inner, 0, 0);
        };
    }


    /**
     * Returns on the first position within tolerance; an empty list gives false.
     */
    private static boolean containsPosition(List<BlockPos> positions, BlockPos target, int tolerance) {
        for (BlockPos position : positions) {
            if (isWithinTolerance(position, target, tolerance)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isWithinTolerance(BlockPos position, BlockPos target, int tolerance) {
        int dx = Math.abs(position.m_123341_() - target.m_123341_());
        int dy = Math.abs(position.m_123342_() - target.m_123342_());
        int dz = Math.abs(position.m_123343_() - target.m_123343_());
        
        // The vertical limit is fixed at one block whatever the tolerance, so with tolerance 0 a
        // tray one block above or below the target still counts.
        return dx <= tolerance && dy <= 1 && dz <= tolerance;
    }
}
