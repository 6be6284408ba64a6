/*
 * Defines the allowed ritual circle sizes and builds the ring of block offsets that outlines a
 * circle of a given side length. offsets lays out an octagon in one plane at y 0: straight edges
 * across both axes, joined by stepped diagonals. intOffsets flattens the same ring into coordinate
 * pairs.
 */
package com.nortevia.ritual;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;

public final class RitualCirclePattern {
    public static final int SMALL_SIDE = 3;
    public static final int MEDIUM_SIDE = 5;
    public static final int BIG_SIDE = 7;
    public static final int LARGE_SIDE = 9;
    public static final int HUGE_SIDE = 11;
    public static final int IMMENSE_SIDE = 13;
    public static final int COLOSSAL_SIDE = 15;

    /**
     * Odd sides from 3 to 15 only, so halfSide = side / 2 leaves each straight edge centred on a
     * middle block.
     */
    private static final List<Integer> ALLOWED_SIZES = List.of(
            SMALL_SIDE,
            MEDIUM_SIDE,
            BIG_SIDE,
            LARGE_SIDE,
            HUGE_SIDE,
            IMMENSE_SIDE,
            COLOSSAL_SIDE
    );

    private RitualCirclePattern() {
    }

    public static List<Integer> allowedSizes() {
        return ALLOWED_SIZES;
    }

    public static boolean isAllowedSize(int sideLength) {
        return ALLOWED_SIZES.contains(sideLength);
    }

    /**
     * The ring sits as far from the centre as the side is long; for example, side 5 puts its edges
     * at distance 5.
     */
    public static int outerRadius(int sideLength) {
        return sideLength;
    }

    /**
     * Ring at the radius, one empty block beyond it, then the next component; for example, side 5
     * gives 7.
     */
    public static int componentDistanceAfterOneBlockGap(int sideLength) {
        return outerRadius(sideLength) + 2;
    }

    /**
     * Trace for side 3: radius 3 and halfSide 1 give six edge blocks at z ±3, one diagonal step
     * placing four blocks at (±2, ±2), and six blocks at x ±3, 16 in all. The ranges never
     * overlap, so no offset repeats. A size outside the list gives an empty immutable list.
     */
    public static List<BlockPos> offsets(int sideLength) {
        if (!isAllowedSize(sideLength)) {
            return List.of();
        }

        int radius = outerRadius(sideLength);
        int halfSide = sideLength / 2;

        List<BlockPos> offsets = new ArrayList<>();

        for (int x = -halfSide; x <= halfSide; x++) {
            offsets.add(new BlockPos(x, 0, -radius));
            offsets.add(new BlockPos(x, 0, radius));
        }

        for (int step = 1; step < radius - halfSide; step++) {
            int x = halfSide + step;
            int z = radius - step;

            offsets.add(new BlockPos(-x, 0, -z));
            offsets.add(new BlockPos(x, 0, -z));
            offsets.add(new BlockPos(-x, 0, z));
            offsets.add(new BlockPos(x, 0, z));
        }

        for (int z = -halfSide; z <= halfSide; z++) {
            offsets.add(new BlockPos(-radius, 0, z));
            offsets.add(new BlockPos(radius, 0, z));
        }

        return offsets;
    }

    /**
     * Each pair holds m_123341_ and m_123343_ of one offset, in the order offsets produced them; a
     * size that is not allowed yields an empty list.
     */
    public static List<int[]> intOffsets(int sideLength) {
        List<int[]> pairs = new ArrayList<>();

        for (BlockPos offset : offsets(sideLength)) {
            pairs.add(new int[]{offset.m_123341_(), offset.m_123343_()});
        }

        return pairs;
    }
}
