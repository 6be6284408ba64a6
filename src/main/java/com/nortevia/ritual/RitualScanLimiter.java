package com.nortevia.ritual;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Function;

import net.minecraft.core.BlockPos;

/**
 * Keeps the scanned parts nearest the focus, up to the count the detected shape allows.
 */
public final class RitualScanLimiter {
    private RitualScanLimiter() {
    }

    /**
     * Sorts by squared distance to the origin (a stable sort, so equal distances keep scan order)
     * and keeps the first maxCount. A negative maxCount keeps nothing.
     */
    public static <T> List<T> limitByDistance(List<T> items, BlockPos origin, int maxCount, Function<T, BlockPos> position) {
        List<T> sorted = new ArrayList<>(items);
        // The key is recomputed on every comparison, so position should be cheap and return the
        // same position each time.
        sorted.sort(Comparator.comparingDouble(item -> position.apply(item).m_123331_(origin)));
        if (sorted.size() > Math.max(0, maxCount)) {
            // Copied so the result is not a view backed by the sorted list.
            return new ArrayList<>(sorted.subList(0, Math.max(0, maxCount)));
        }
        return sorted;
    }
}
