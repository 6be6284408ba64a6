/*
 * Produces the horizontal glyph offsets of a lopsided cross, relative to a centre at (0,0,0). The
 * cross reaches 2 blocks north, 5 south and 3 to each side. Only size 3 is accepted; any other
 * size gives an empty list. offsets builds BlockPos values at y 0, and intOffsets flattens them to
 * x,z pairs in the same order.
 */
package com.nortevia.ritual;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;

public final class RitualCrossPattern {
    public static final int STANDARD_SIZE = 3;
    public static final int NORTH_RADIUS = 2;
    public static final int SOUTH_POINT_RADIUS = 5;
    public static final int HORIZONTAL_BRACE_RADIUS = 3;

    private RitualCrossPattern() {
    }

    public static List<Integer> allowedSizes() {
        return List.of(STANDARD_SIZE);
    }

    public static boolean isAllowedSize(int size) {
        return size == STANDARD_SIZE;
    }

    /**
     * For size 3 this yields 13 offsets: z -2 and -1, z 1 through 5, then x -3 to 3 skipping 0.
     * The centre is never included, and a valid size gets a new list on each call.
     */
    public static List<BlockPos> offsets(int size) {
        if (!isAllowedSize(size)) {
            return List.of();
        }

        List<BlockPos> offsets = new ArrayList<>();

        for (int z = -NORTH_RADIUS; z <= -1; z++) {
            offsets.add(new BlockPos(0, 0, z));
        }

        for (int z = 1; z <= SOUTH_POINT_RADIUS; z++) {
            offsets.add(new BlockPos(0, 0, z));
        }

        for (int x = -HORIZONTAL_BRACE_RADIUS; x <= HORIZONTAL_BRACE_RADIUS; x++) {
            if (x == 0) {
                continue;
            }
            offsets.add(new BlockPos(x, 0, 0));
        }

        return offsets;
    }

    /**
     * Each pair is {x, z}; y is dropped, and an invalid size gives an empty list.
     */
    public static List<int[]> intOffsets(int size) {
        List<int[]> pairs = new ArrayList<>();
        for (BlockPos offset : offsets(size)) {
            pairs.add(new int[]{offset.m_123341_(), offset.m_123343_()});
        }
        return pairs;
    }
}
