// Stand-in for Forge: not the real SlotItemHandler; declares only what the mod uses.
package net.minecraftforge.items;

import net.minecraft.world.inventory.Slot;

public class SlotItemHandler extends Slot {

    private final IItemHandler itemHandler;

    /** A slot over an item handler rather than a container. */
    public SlotItemHandler(IItemHandler itemHandler, int index, int x, int y) {
        super(null, index, x, y);
        this.itemHandler = itemHandler;
    }

    public IItemHandler getItemHandler() {
        return itemHandler;
    }
}
