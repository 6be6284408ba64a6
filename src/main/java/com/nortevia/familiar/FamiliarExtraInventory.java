/*
 * Empties a retired per-player item store kept in persistent data under ROOT_TAG. The saved items
 * are read into a list of LEGACY_MAX_SLOTS entries, each non-empty stack is spawned at the
 * player's position, and the tag is then deleted.
 */
package com.nortevia.familiar;

import net.minecraft.ChatFormatting;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.Containers;
import net.minecraft.world.item.ItemStack;

public final class FamiliarExtraInventory {
    private static final String ROOT_TAG = "iModeFamiliarExtraInventory";
    private static final int LEGACY_MAX_SLOTS = 18;

    private FamiliarExtraInventory() {
    }

    public static void dropLegacyIfPresent(ServerPlayer player) {
        CompoundTag persistent = player.getPersistentData();
        // After one run the tag is gone, so repeated calls stop here.
        if (!persistent.m_128441_(ROOT_TAG)) {
            return;
        }

        CompoundTag tag = persistent.m_128469_(ROOT_TAG);
        NonNullList<ItemStack> items = NonNullList.m_122780_(LEGACY_MAX_SLOTS, ItemStack.f_41583_);
        ContainerHelper.m_18980_(tag, items);

        boolean dropped = false;
        for (ItemStack stack : items) {
            if (!stack.m_41619_()) {
                Containers.m_18992_(player.m_9236_(), player.m_20185_(), player.m_20186_(), player.m_20189_(), stack);
                dropped = true;
            }
        }
        // The tag is removed even when every stack was empty, so the store is cleared in either
        // case.
        persistent.m_128473_(ROOT_TAG);
        // The message appears only when at least one stack was dropped.
        if (dropped) {
            player.m_5661_(Component.m_237113_("Legacy familiar extra-slot items were dropped safely.").m_130940_(ChatFormatting.YELLOW), true);
        }
    }
}
