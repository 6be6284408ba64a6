/*
 * Maps an ItemStack to a ritual fuel preset by testing the item against a fixed series of checks:
 * the mob soul item, two specific items shown as "Coal" and "Charcoal", and then two item tags.
 * The first check that matches wins, so the order decides the result when an item could match more
 * than one. isFuel is just a presence test on getFuel.
 */
package com.nortevia.ritual;

import com.nortevia.registry.ModItems;

import java.util.Optional;

import net.minecraft.tags.ItemTags;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Resolves ritual fuel definitions for supported fuel items.
 */
public class RitualFuelRegistry {
    private RitualFuelRegistry() {
    }

    /**
     * Returns empty when m_41619_ is true or when no check matches, so callers never receive null.
     */
    public static Optional<RitualFuelData> getFuel(ItemStack stack) {
        if (stack.m_41619_()) {
            return Optional.empty();
        }

        if (stack.m_150930_(ModItems.MOB_SOUL.get())) {
            return Optional.of(RitualFuelData.soulFuel("Mob Soul"));
        }

        // Coal and Charcoal share the normalCoal preset and differ only in their display name.
        if (stack.m_150930_(Items.f_42413_)) {
            return Optional.of(RitualFuelData.normalCoal("Coal"));
        }

        if (stack.m_150930_(Items.f_42414_)) {
            return Optional.of(RitualFuelData.normalCoal("Charcoal"));
        }

        if (stack.m_204117_(ItemTags.f_13182_)) {
            return Optional.of(RitualFuelData.normalWood("Wood Log"));
        }

        if (stack.m_204117_(ItemTags.f_13168_)) {
            return Optional.of(RitualFuelData.normalPlank("Wood Planks"));
        }

        return Optional.empty();
    }

    public static boolean isFuel(ItemStack stack) {
        return getFuel(stack).isPresent();
    }
}
