/*
 * Requires a burning ritual brazier near a layout point whose fire matches the requested kind.
 */
package com.nortevia.ritual.matching;

import com.nortevia.block.entity.RitualBrazierBlockEntity;
import com.nortevia.ritual.DetectedRitualShape;
import com.nortevia.ritual.RitualContext;
import com.nortevia.ritual.RitualLayoutPoint;
import com.nortevia.ritual.RitualLayoutValidator;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

public record RitualFireRequirement(RitualLayoutPoint point, FireKind kind, String description)
        implements RitualComponentRequirement {
    public enum FireKind {
        NORMAL, SOUL, ANY
    }

    @Override
    public boolean matches(ServerLevel level, RitualContext context, DetectedRitualShape layoutShape) {
        BlockPos pos = RitualLayoutValidator.getTargetPosition(context, layoutShape, point);
        // Scans the positions m_121940_ yields between the target moved by (0, -1, 0) and by (0,
        // 1, 0). A burning brazier of the wrong kind does not end the scan, so a later one in the
        // column can still satisfy the check. The switch names every FireKind, so a new kind needs
        // its own case here.
        for (BlockPos checkPos : BlockPos.m_121940_(pos.m_7918_(0, -1, 0), pos.m_7918_(0, 1, 0))) {
            if (level.m_46805_(checkPos)
                    && level.m_7702_(checkPos) instanceof RitualBrazierBlockEntity brazier
                    && brazier.isBurning()) {
                boolean matchesKind = switch (kind) {
                    case NORMAL -> brazier.isNormalFire();
                    case SOUL -> brazier.isSoulFire();
                    case ANY -> true;
                };
                if (matchesKind) {
                    return true;
                }
            }
        }
        return false;
    }
}
