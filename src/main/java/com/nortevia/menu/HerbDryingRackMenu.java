/*
 * Menu with no slots whose constructor ignores the inventory and buffer. Quick-move always returns
 * an empty stack, the menu stays valid for every player, and progress reports 0 for any index.
 */
package com.nortevia.menu;

import com.nortevia.registry.ModMenus;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

public class HerbDryingRackMenu extends AbstractContainerMenu {

    public HerbDryingRackMenu(int containerId, Inventory inv, FriendlyByteBuf data) {
        super(ModMenus.HERB_DRYING_RACK_MENU.get(), containerId);
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        return ItemStack.f_41583_;
    }

    @Override
    public boolean m_6875_(Player player) {
        return true;
    }
    public int progress(int i) { return 0; }
}
