/*
 * Carries one successful match: which ritual matched, its context, the shapes found, ranking data
 * and the item requirements. The ranking fields feed the ordering in RitualConflictResolver, and
 * the tray helpers let a ritual find and empty offering trays relative to the layout shape. Custom
 * results have no shapes and no layout shape, so their component positions fall back to the origin
 * brazier in the context.
 */
package com.nortevia.ritual.matching;

import com.nortevia.block.entity.OfferingTrayBlockEntity;
import com.nortevia.ritual.DetectedRitualShape;
import com.nortevia.ritual.RitualContext;
import com.nortevia.ritual.RitualLayoutPoint;
import com.nortevia.ritual.RitualLayoutValidator;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

public record RitualMatchResult(String ritualId, RitualContext context, List<DetectedRitualShape> shapes,
                                DetectedRitualShape layoutShape, int priority, String debugName,
                                String bookEntry, int shapeSpecificity, int componentSpecificity,
                                List<RitualItemRequirement> itemRequirements) {
    /**
     * shapeSpecificity defaults to the number of shapes, or 0 when shapes is null, so a result
     * with 3 shapes ranks as 3. componentSpecificity is 0 and there are no item requirements.
     */
    public RitualMatchResult(String ritualId, RitualContext context, List<DetectedRitualShape> shapes,
                             DetectedRitualShape layoutShape, int priority, String debugName, String bookEntry) {
        this(ritualId, context, shapes, layoutShape, priority, debugName, bookEntry,
                shapes == null ? 0 : shapes.size(), 0, List.of());
    }

    /**
     * A fixed shapeSpecificity of 1 and componentSpecificity of 0 mean this result outranks a
     * shape result with 0 shapes but loses to one with 2 or more.
     */
    public static RitualMatchResult custom(String ritualId, RitualContext context, int priority,
                                           String debugName, String bookEntry) {
        return new RitualMatchResult(ritualId, context, List.of(), null, priority, debugName, bookEntry, 1, 0, List.of());
    }

    public static RitualMatchResult custom(String ritualId, RitualContext context, int priority,
                                           String debugName, String bookEntry, int shapeSpecificity,
                                           int componentSpecificity) {
        return new RitualMatchResult(ritualId, context, List.of(), null, priority, debugName, bookEntry,
                shapeSpecificity, componentSpecificity, List.of());
    }

    /**
     * Returns the first tray found in m_121940_ order across the column from the position moved by
     * (0, -1, 0) to (0, 1, 0). Any tray counts, whatever it holds.
     */
    public Optional<OfferingTrayBlockEntity> tray(ServerLevel level, RitualLayoutPoint point) {
        BlockPos pos = componentPosition(point);
        for (BlockPos checkPos : BlockPos.m_121940_(pos.m_7918_(0, -1, 0), pos.m_7918_(0, 1, 0))) {
            if (level.m_46805_(checkPos)
                    && level.m_7702_(checkPos) instanceof OfferingTrayBlockEntity tray) {
                return Optional.of(tray);
            }
        }
        return Optional.empty();
    }

    /**
     * Empties the tray when one is found and reports whether one was. It does not recheck the
     * stored item against any requirement.
     */
    public boolean consumeTray(ServerLevel level, RitualLayoutPoint point) {
        Optional<OfferingTrayBlockEntity> tray = tray(level, point);
        tray.ifPresent(OfferingTrayBlockEntity::removeStoredItem);
        return tray.isPresent();
    }

    /**
     * With no layout shape, as in custom results, every point maps to the origin brazier position,
     * so all tray lookups share one column.
     */
    public BlockPos componentPosition(RitualLayoutPoint point) {
        if (layoutShape == null) {
            return context.getOriginBrazierPos();
        }
        return RitualLayoutValidator.getTargetPosition(context, layoutShape, point);
    }
}
