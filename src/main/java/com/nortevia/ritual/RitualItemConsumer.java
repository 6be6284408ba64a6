/*
 * Removes the offering from the first tray, in the context's tray order, whose stored item matches
 * the required item, and reports whether one was found.
 */
package com.nortevia.ritual;

import com.nortevia.block.entity.OfferingTrayBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

public class RitualItemConsumer {

    public static boolean consumeFirstMatchingOffering(Level level, RitualContext context, Item requiredItem) {
        for (BlockPos trayPos : context.getTrayPositions()) {
            BlockEntity blockEntity = level.m_7702_(trayPos);

            if (!(blockEntity instanceof OfferingTrayBlockEntity tray)) {
                continue;
            }

            ItemStack storedItem = tray.getStoredItem();

            if (storedItem.m_41619_()) {
                continue;
            }

            // Each call consumes at most one matching tray, and later matching trays keep their
            // items.
            if (storedItem.m_150930_(requiredItem)) {
                tray.removeStoredItem();
                return true;
            }
        }

        return false;
    }
}
