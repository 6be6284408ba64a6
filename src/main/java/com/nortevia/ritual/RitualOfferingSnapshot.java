package com.nortevia.ritual;

import com.nortevia.block.entity.OfferingTrayBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;

/**
 * What a tray held when a long ritual started, so the ritual can tell later whether the offering
 * is still there unchanged.
 */
public record RitualOfferingSnapshot(BlockPos trayPos, ItemStack stack) {
    /**
     * A null trayPos or stack throws NullPointerException here, because both are dereferenced to
     * be copied.
     */
    public RitualOfferingSnapshot {
        // Kept as copies, so changes to the tray's own stack do not alter the snapshot.
        trayPos = trayPos.m_7949_();
        stack = stack.m_41777_();
    }

    public boolean trayStillExists(ServerLevel level) {
        // Checks only the block entity's type. A tray that has been emptied or refilled still
        // counts as existing.
        return level.m_7702_(trayPos) instanceof OfferingTrayBlockEntity;
    }

    /**
     * True while the tray is there and holds the same item, count and tag as when captured.
     */
    public boolean matchesExactly(ServerLevel level) {
        // An empty tray never matches, whatever stack was captured.
        if (!(level.m_7702_(trayPos) instanceof OfferingTrayBlockEntity tray) || !tray.hasStoredItem()) {
            return false;
        }
        return ItemStack.m_41728_(tray.getStoredItem(), stack);
    }
}
