/*
 * Combines ritual checks over a RitualContext: lit brazier counts, offerings by item or by
 * positive power, and coloured shapes. Two fixed rituals are built from these pieces.
 */
package com.nortevia.ritual;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public class RitualValidator {

    public static boolean hasAtLeastLitBraziers(RitualContext context, int amount) {
        // The comparison is inclusive, so two lit braziers meet a requirement of 2.
        return context.getLitBrazierCount() >= amount;
    }

    public static boolean hasOffering(RitualContext context, Item item) {
        for (ItemStack stack : context.getOfferingItems()) {
            if (stack.m_150930_(item)) {
                return true;
            }
        }

        return false;
    }

    public static boolean hasAnyPoweredOffering(RitualContext context) {
        for (ItemStack stack : context.getOfferingItems()) {
            // Any stack with power above zero counts, and stacks scoring zero or below do not.
            if (RitualPowerCalculator.getItemPower(stack) > 0) {
                return true;
            }
        }

        return false;
    }

    public static boolean hasShape(RitualContext context, String color, RitualShape shape) {
        return RitualShapeValidator.hasShape(context, color, shape);
    }

    public static boolean hasWhiteSquare(RitualContext context) {
        return hasShape(context, "white", RitualShape.SQUARE);
    }

    public static boolean hasCyanSquare(RitualContext context) {
        return hasShape(context, "cyan", RitualShape.SQUARE);
    }

    /**
     * The checks stop at the first failure, in this order: two lit braziers, a white square, then
     * an offering of Items.f_42415_.
     */
    public static boolean isTestDiamondRitualValid(RitualContext context) {
        return hasAtLeastLitBraziers(context, 2)
                && hasWhiteSquare(context)
                && hasOffering(context, Items.f_42415_);
    }

    /**
     * Uses the same brazier threshold as the test ritual but requires a cyan square and any
     * powered offering instead of a specific item.
     */
    public static boolean isDefenseDomeActivationBaseValid(RitualContext context) {
        return hasAtLeastLitBraziers(context, 2)
                && hasCyanSquare(context)
                && hasAnyPoweredOffering(context);
    }
}
