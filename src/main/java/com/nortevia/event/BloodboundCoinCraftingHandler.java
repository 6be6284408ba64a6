/*
 * When a bloodbound coin is crafted, copies the owner from the player blood in the crafting grid
 * onto the resulting coin stack through BloodIdentityData.copyOwner.
 */
package com.nortevia.event;

import com.nortevia.item.BloodIdentityData;
import com.nortevia.registry.ModItems;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "imode", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class BloodboundCoinCraftingHandler {
    private BloodboundCoinCraftingHandler() {
    }

    @SubscribeEvent
    public static void onItemCrafted(PlayerEvent.ItemCraftedEvent event) {
        ItemStack craftedStack = event.getCrafting();
        if (!craftedStack.m_150930_(ModItems.BLOODBOUND_COIN.get())) {
            return;
        }

        Container craftingInventory = event.getInventory();
        // Slots are scanned in order and only the first player-blood stack supplies the owner;
        // with no such stack the coin is left unchanged.
        for (int slot = 0; slot < craftingInventory.m_6643_(); slot++) {
            ItemStack ingredientStack = craftingInventory.m_8020_(slot);
            if (ingredientStack.m_150930_(ModItems.PLAYER_BLOOD.get())) {
                BloodIdentityData.copyOwner(ingredientStack, craftedStack);
                return;
            }
        }
    }
}
