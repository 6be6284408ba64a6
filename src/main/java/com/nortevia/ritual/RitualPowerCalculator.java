package com.nortevia.ritual;

import net.minecraft.world.item.ItemStack;

/**
 * Power of a scanned ritual layout: its offerings' item power, its anchors, its lit braziers' fuel
 * and its linked chalk shapes.
 */
public final class RitualPowerCalculator {
    private RitualPowerCalculator() {
    }

    /**
     * Each part of the layout is summed into its own field of the result. The context must not be
     * null.
     */
    public static RitualPowerData calculate(RitualContext context) {
        int offeringPower = 0;
        for (ItemStack stack : context.getOfferingItems()) {
            offeringPower += getItemPower(stack);
        }

        int anchorPower = 0;
        for (RitualAnchorData anchor : context.getAnchors()) {
            anchorPower += anchor.getPower();
        }

        // Shape power is the glyph energy that RitualEnergyCalculator computes over the whole
        // context.
        int shapePower = RitualEnergyCalculator.calculate(context).getGlyphEnergy();
        return new RitualPowerData(offeringPower, anchorPower, context.getBrazierFuelPower(), shapePower);
    }

    /**
     * Power one stack brings as an offering; empty stacks and unlisted items give 0.
     */
    public static int getItemPower(ItemStack stack) {
        // Only null is handled here. Every other stack, empty ones included, goes to
        // RitualBalance.offeringPower.
        if (stack == null) {
            return 0;
        }
        return RitualBalance.offeringPower(stack);
    }
}
