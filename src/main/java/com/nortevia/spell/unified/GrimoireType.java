/*
 * Treats a stack as a lesser grimoire only when its item is a GrimoireItem reporting
 * isLesserGrimoireV2. Any other item counts as GRIMOIRE.
 */
package com.nortevia.spell.unified;

import com.nortevia.item.GrimoireItem;

import net.minecraft.world.item.ItemStack;

/** Player-facing grimoire rank derived from an item stack. */
public enum GrimoireType {
    GRIMOIRE,
    LESSER_GRIMOIRE;

    public static GrimoireType from(ItemStack stack) {
        if (stack.m_41720_() instanceof GrimoireItem grimoire && grimoire.isLesserGrimoireV2()) {
            return LESSER_GRIMOIRE;
        }
        return GRIMOIRE;
    }
}
