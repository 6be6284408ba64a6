// Stand-in for Minecraft 1.20.1: not the real TransientCraftingContainer; declares only what the mod uses.
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;

/** A crafting grid whose changes are reported to its menu. */
public class TransientCraftingContainer extends SimpleContainer implements CraftingContainer {
    private final AbstractContainerMenu menu;

    public TransientCraftingContainer(AbstractContainerMenu menu, int width, int height) {
        super(width * height);
        this.menu = menu;
    }

    @Override
    public void m_6836_(int slot, ItemStack stack) {
        super.m_6836_(slot, stack);
        menu.m_6199_(this);
    }

    @Override
    public ItemStack m_7407_(int slot, int amount) {
        ItemStack removed = super.m_7407_(slot, amount);
        if (!removed.m_41619_()) {
            menu.m_6199_(this);
        }
        return removed;
    }
}
