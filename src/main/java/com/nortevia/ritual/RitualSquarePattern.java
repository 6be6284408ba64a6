package com.nortevia.ritual;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;

/**
 * Square outlines of ritual blocks centred on the focus. The size is the distance from the focus
 * to each side, like the circle's outer radius, so squares 3, 5 and 7 nest with one empty ring
 * between them. The allowed sizes run from 2 to 15.
 */
public final class RitualSquarePattern {
    public static final int MIN_SIZE = 2;
    public static final int MAX_SIZE = 15;

    /**
     * The contiguous sizes 2 to 15, fourteen of them; isAllowedSize tests membership, not the
     * bounds.
     */
    private static final List<Integer> ALLOWED_SIZES;

    static {
        List<Integer> sizes = new ArrayList<>();
        for (int size = MIN_SIZE; size <= MAX_SIZE; size++) {
            sizes.add(size);
        }
        ALLOWED_SIZES = List.copyOf(sizes);
    }

    private RitualSquarePattern() {
    }

    public static List<Integer> allowedSizes() {
        return ALLOWED_SIZES;
    }

    public static boolean isAllowedSize(int size) {
        return ALLOWED_SIZES.contains(size);
    }

    /**
     * Leaves one empty block beyond the outline. For example, size 7 gives distance 9.
     */
    public static int componentDistanceAfterOneBlockGap(int size) {
        return size + 2;
    }

    /**
     * Every cell whose larger axis distance from the focus equals the size: 8 * size offsets, the
     * four corners included. Disallowed sizes return an empty list.
     */
    public static List<BlockPos> offsets(int size) {
        if (!isAllowedSize(size)) {
            return List.of();
        }

        List<BlockPos> offsets = new ArrayList<>();

        // The top and bottom rows include the corners: 2 * (2 * size + 1) cells.
        for (int x = -size; x <= size; x++) {
            offsets.add(new BlockPos(x, 0, -size));
            offsets.add(new BlockPos(x, 0, size));
        }

        // The side columns skip the corner rows already added: 2 * (2 * size - 1) cells. Size 3
        // gives 14 + 10 = 24 = 8 * 3.
        for (int z = -size + 1; z <= size - 1; z++) {
            offsets.add(new BlockPos(-size, 0, z));
            offsets.add(new BlockPos(size, 0, z));
        }

        return offsets;
    }

    /**
     * Same offsets as (x, z) pairs with y dropped.
     */
    public static List<int[]> intOffsets(int size) {
        List<int[]> pairs = new ArrayList<>();
        for (BlockPos offset : offsets(size)) {
            // A disallowed size yields an empty list here too.
            pairs.add(new int[]{offset.m_123341_(), offset.m_123343_()});
        }
        return pairs;
    }
}
