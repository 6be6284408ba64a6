/*
 * Requires an offering tray near a layout point to hold an item the predicate accepts, unless the
 * offering mode marks the slot as not structurally required.
 */
package com.nortevia.ritual.matching;

import com.nortevia.block.entity.OfferingTrayBlockEntity;
import com.nortevia.ritual.DetectedRitualShape;
import com.nortevia.ritual.RitualContext;
import com.nortevia.ritual.RitualLayoutPoint;
import com.nortevia.ritual.RitualLayoutValidator;
import com.nortevia.ritual.RitualOfferingMode;

import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;

public record RitualItemRequirement(RitualLayoutPoint point, Predicate<ItemStack> predicate, String description,
                                    RitualOfferingMode mode) implements RitualComponentRequirement {
    /**
     * The three-argument form defaults the mode to EXACT_REQUIRED.
     */
    public RitualItemRequirement(RitualLayoutPoint point, Predicate<ItemStack> predicate, String description) {
        this(point, predicate, description, RitualOfferingMode.EXACT_REQUIRED);
    }

    /**
     * The compact constructor also turns a null mode into EXACT_REQUIRED, so matches can call
     * mode.structurallyRequired without a null check.
     */
    public RitualItemRequirement {
        if (mode == null) {
            mode = RitualOfferingMode.EXACT_REQUIRED;
        }
    }

    @Override
    public boolean matches(ServerLevel level, RitualContext context, DetectedRitualShape layoutShape) {
        // A mode that is not structurally required passes at once without reading the world, so
        // such an offering never blocks a match.
        if (!mode.structurallyRequired()) {
            return true;
        }
        BlockPos pos = RitualLayoutValidator.getTargetPosition(context, layoutShape, point);
        // Checks each tray in the column from the target moved by (0, -1, 0) to (0, 1, 0). A tray
        // whose stored item fails the predicate does not stop later positions from being tried.
        for (BlockPos checkPos : BlockPos.m_121940_(pos.m_7918_(0, -1, 0), pos.m_7918_(0, 1, 0))) {
            if (level.m_46805_(checkPos)
                    && level.m_7702_(checkPos) instanceof OfferingTrayBlockEntity tray
                    && predicate.test(tray.getStoredItem())) {
                return true;
            }
        }
        return false;
    }
}
