/*
 * Requires a block entity near a layout point to pass a predicate, checking a short vertical
 * column rather than one exact block.
 */
package com.nortevia.ritual.matching;

import com.nortevia.ritual.DetectedRitualShape;
import com.nortevia.ritual.RitualContext;
import com.nortevia.ritual.RitualLayoutPoint;
import com.nortevia.ritual.RitualLayoutValidator;

import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;

public record RitualBlockEntityRequirement(RitualLayoutPoint point, Predicate<BlockEntity> predicate,
                                           String description) implements RitualComponentRequirement {
    @Override
    public boolean matches(ServerLevel level, RitualContext context, DetectedRitualShape layoutShape) {
        BlockPos pos = RitualLayoutValidator.getTargetPosition(context, layoutShape, point);
        // Walks the positions m_121940_ yields between the target moved by (0, -2, 0) and by (0,
        // 2, 0). The first position that passes m_46805_ and whose block entity from m_7702_
        // passes the predicate ends the search with true; if none does, the result is false.
        for (BlockPos checkPos : BlockPos.m_121940_(pos.m_7918_(0, -2, 0), pos.m_7918_(0, 2, 0))) {
            if (level.m_46805_(checkPos) && predicate.test(level.m_7702_(checkPos))) {
                return true;
            }
        }
        return false;
    }
}
