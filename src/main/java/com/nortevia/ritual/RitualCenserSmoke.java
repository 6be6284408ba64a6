/*
 * One burning censer found by the scan: its position, herb, form and squared distance to the
 * focus. formPower ranks the forms as fresh 1, dried 2, extract 3.
 */
package com.nortevia.ritual;

import com.nortevia.potioncraft.PotioncraftingManager;

import net.minecraft.core.BlockPos;

public record RitualCenserSmoke(
        BlockPos pos,
        PotioncraftingManager.Herb herb,
        PotioncraftingManager.CenserForm form,
        double distanceSqr
) {
    public int formPower() {
        return switch (form) {
            case FRESH -> 1;
            case DRIED -> 2;
            case EXTRACT -> 3;
        };
    }
}
