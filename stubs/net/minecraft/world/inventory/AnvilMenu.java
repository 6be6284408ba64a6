// Stand-in for Minecraft 1.20.1: not the real AnvilMenu; declares only what the mod uses.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class AnvilMenu extends AbstractContainerMenu {

    public AnvilMenu(int containerId, Inventory inventory) {
        super(null, containerId);
    }

    public AnvilMenu(int containerId) {
        super(null, containerId);
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        return ItemStack.f_41583_;
    }

    @Override
    public boolean m_6875_(Player player) {
        return true;
    }
}
