/*
 * Finds burning witch censers around a ritual focus and picks at most two smoke sources. scan
 * walks a box around the focus and keeps, for each herb, only its strongest censer as judged by
 * isStronger. It then sorts the survivors by form power and distance and cuts the list to
 * MAX_RITUAL_CATALYSTS. The game time is read once, so every censer is judged at the same tick.
 */
package com.nortevia.ritual;

import com.nortevia.block.WitchCenserBlock;
import com.nortevia.block.entity.IModeGeoBlockEntity;
import com.nortevia.potioncraft.PotioncraftingManager;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

public final class RitualCenserSmokeScanner {
    /**
     * Horizontal reach in blocks; with the fixed ±2 vertical span, each call visits 241 × 5 × 241
     * = 290,405 positions.
     */
    private static final int SCAN_RADIUS = 120;
    private static final int MAX_RITUAL_CATALYSTS = 2;

    private RitualCenserSmokeScanner() {
    }

    public static List<RitualCenserSmoke> scan(ServerLevel level, BlockPos focus) {
        Map<PotioncraftingManager.Herb, RitualCenserSmoke> strongestByHerb = new LinkedHashMap<>();
        long now = level.m_46467_();

        for (BlockPos mutable : BlockPos.m_121940_(
                focus.m_7918_(-SCAN_RADIUS, -2, -SCAN_RADIUS),
                focus.m_7918_(SCAN_RADIUS, 2, SCAN_RADIUS)
        )) {
            BlockPos pos = mutable.m_7949_();

            // Positions failing m_46805_ are skipped before the block state or block entity is
            // read.
            if (!level.m_46805_(pos)) {
                continue;
            }

            if (!(level.m_8055_(pos).m_60734_() instanceof WitchCenserBlock)) {
                continue;
            }

            if (!(level.m_7702_(pos) instanceof IModeGeoBlockEntity censer)) {
                continue;
            }

            // A censer counts only while it burns at the sampled time and holds a herb; an empty
            // herb optional is skipped before get() is called.
            if (!censer.isCenserBurning(now) || censer.getCenserHerb().isEmpty()) {
                continue;
            }

            PotioncraftingManager.Herb herb = censer.getCenserHerb().get();
            RitualCenserSmoke smoke = new RitualCenserSmoke(
                    pos,
                    herb,
                    censer.getCenserForm(),
                    pos.m_123331_(focus)
            );

            RitualCenserSmoke existing = strongestByHerb.get(herb);

            // One entry per herb: a later censer with the same herb replaces the first only when
            // it is stronger, so a herb never appears twice in the result.
            if (existing == null || isStronger(smoke, existing)) {
                strongestByHerb.put(herb, smoke);
            }
        }

        // Example: extract herb A at distance² 100, dried herb B at 4 and extract herb C at 400
        // sort to A, C, B, and the limit keeps A and C. Entries with equal power and distance keep
        // discovery order, because the stream is ordered and sorted is stable.
        return strongestByHerb.values()
                .stream()
                .sorted(
                        Comparator.comparingInt(RitualCenserSmoke::formPower)
                                .reversed()
                                .thenComparingDouble(RitualCenserSmoke::distanceSqr)
                )
                .limit(MAX_RITUAL_CATALYSTS)
                .toList();
    }

    /**
     * Higher form power wins, and equal power goes to the closer censer. A full tie returns false,
     * so the censer found first stays.
     */
    private static boolean isStronger(RitualCenserSmoke candidate, RitualCenserSmoke existing) {
        if (candidate.formPower() != existing.formPower()) {
            return candidate.formPower() > existing.formPower();
        }

        return candidate.distanceSqr() < existing.distanceSqr();
    }
}
