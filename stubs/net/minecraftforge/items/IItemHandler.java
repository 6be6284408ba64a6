// Stand-in for Forge 47: not the real IItemHandler; declares only what the mod uses.
package net.minecraftforge.items;

import net.minecraft.world.item.ItemStack;

/** Item slots seen by automation: insert and extract, with a simulate flag. */
public interface IItemHandler {
    int getSlots();

    ItemStack getStackInSlot(int slot);

    ItemStack insertItem(int slot, ItemStack stack, boolean simulate);

    ItemStack extractItem(int slot, int amount, boolean simulate);

    int getSlotLimit(int slot);

    boolean isItemValid(int slot, ItemStack stack);
}
