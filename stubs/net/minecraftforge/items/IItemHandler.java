// Stand-in for Forge: not the real IItemHandler; declares only what the mod uses.
package net.minecraftforge.items;

import net.minecraft.world.item.ItemStack;

/** Slots of items that can be read, filled and emptied. */
public interface IItemHandler {
    int getSlots();

    ItemStack getStackInSlot(int slot);

    /** Returns what did not fit; simulate changes nothing. */
    ItemStack insertItem(int slot, ItemStack stack, boolean simulate);

    /** Returns what was (or would be) taken. */
    ItemStack extractItem(int slot, int amount, boolean simulate);

    int getSlotLimit(int slot);

    boolean isItemValid(int slot, ItemStack stack);
}
