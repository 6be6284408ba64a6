package com.nortevia.ritual;

import java.util.function.Predicate;

import net.minecraft.world.item.ItemStack;

/**
 * How many offering trays near a focus must hold an item the predicate accepts. Trays are counted,
 * not items: one tray holding a stack counts once.
 */
public class RitualOfferingRequirement {
    private final Predicate<ItemStack> predicate;
    /**
     * Stored as given, with no range check here.
     */
    private final int count;
    private final String description;

    public RitualOfferingRequirement(Predicate<ItemStack> predicate, int count, String description) {
        this.predicate = predicate;
        this.count = count;
        this.description = description;
    }

    public boolean matches(ItemStack stack) {
        // A null stack, or one that m_41619_ flags, is rejected before the predicate runs, so
        // predicates never see either.
        return stack != null && !stack.m_41619_() && predicate.test(stack);
    }

    public int getCount() {
        return count;
    }

    public String getDescription() {
        return description;
    }
}
