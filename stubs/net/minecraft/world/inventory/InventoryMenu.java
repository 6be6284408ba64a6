// Stand-in for Minecraft 1.20.1: not the real InventoryMenu; only what the mod uses.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** The player's own inventory menu, open whenever no other menu is. */
public class InventoryMenu extends AbstractContainerMenu {
    private final Player owner;

    public InventoryMenu(Inventory inventory, boolean active, Player owner) {
        super(null, 0);
        this.owner = owner;
    }

    @Override
    public boolean m_6875_(Player player) {
        // Only the owner here; vanilla always gives true.
        return player == owner;
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        // The stand-in's inventory menu holds no slots, so every index is out of range.
        throw new IndexOutOfBoundsException("slot " + index);
    }
}
