/*
 * Finds the nearest offering tray holding an active coordinate stone within a sphere around a
 * focus position. It turns that stone's target into a CoordinateStoneTarget that also records the
 * tray's position. The boolean helper runs the same scan and reports only whether it found one.
 */
package com.nortevia.ritual;

import com.nortevia.block.entity.OfferingTrayBlockEntity;
import com.nortevia.item.CoordinateStoneItem;

import java.util.Comparator;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;

public class CoordinateStoneOfferingScanner {

    private CoordinateStoneOfferingScanner() {}

    public static Optional<CoordinateStoneTarget> findNearestActiveCoordinateStoneInTray(
            ServerLevel level,
            BlockPos focusPos,
            int radius
    ) {
        // Comparing squared distances makes the cube scan spherical. With radius 3 the limit is 9,
        // so an offset of (2, 2, 1) is kept and (2, 2, 2), at 12, is dropped.
        int radiusSquared = radius * radius;

        return BlockPos.m_121990_(
                        focusPos.m_7918_(-radius, -radius, -radius),
                        focusPos.m_7918_(radius, radius, radius)
                )
                .filter(pos -> pos.m_123331_(focusPos) <= radiusSquared)
                .map(level::m_7702_)
                .filter(blockEntity -> blockEntity instanceof OfferingTrayBlockEntity)
                .map(blockEntity -> (OfferingTrayBlockEntity) blockEntity)
                .filter(OfferingTrayBlockEntity::hasStoredItem)
                .filter(tray -> isActiveCoordinateStone(tray.getStoredItem()))
                .min(Comparator.comparingDouble(tray -> tray.m_58899_().m_123331_(focusPos)))
                .flatMap(tray -> CoordinateStoneItem.getActiveTarget(tray.getStoredItem())
                        .map(target -> new CoordinateStoneTarget(
                                target.dimension(),
                                target.targetPos(),
                                tray.m_58899_().m_7949_()
                        ))
                );
    }

    public static boolean hasActiveCoordinateStoneInTray(
            ServerLevel level,
            BlockPos focusPos,
            int radius
    ) {
        return findNearestActiveCoordinateStoneInTray(level, focusPos, radius).isPresent();
    }

    /**
     * The stack's item must be a CoordinateStoneItem and must also pass
     * CoordinateStoneItem.isActive.
     */
    private static boolean isActiveCoordinateStone(ItemStack stack) {
        return stack.m_41720_() instanceof CoordinateStoneItem
                && CoordinateStoneItem.isActive(stack);
    }
}
