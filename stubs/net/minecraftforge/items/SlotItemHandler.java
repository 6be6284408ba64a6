// Stand-in for Forge: not the real SlotItemHandler; declares only what the mod uses.
package net.minecraftforge.items;

import net.minecraft.world.inventory.Slot;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;

public class SlotItemHandler extends Slot {

    private final IItemHandler itemHandler;

    /** A slot over an item handler rather than a container. */
    public SlotItemHandler(IItemHandler itemHandler, int index, int x, int y) {
        // Passes a null container where Forge passes an empty SimpleContainer, so inherited Slot
        // code sees null.
        super(null, index, x, y);
        this.itemHandler = itemHandler;
    }

    public IItemHandler getItemHandler() {
        return itemHandler;
    }

    @Override
    public ItemStack m_7993_() {
        return itemHandler.getStackInSlot(m_150661_());
    }

    @Override
    public void m_5852_(ItemStack stack) {
        ((IItemHandlerModifiable) itemHandler).setStackInSlot(m_150661_(), stack);
        m_6654_();
    }

    @Override
    public void m_6654_() {
    }

    @Override
    public boolean m_5857_(ItemStack stack) {
        return !stack.m_41619_() && itemHandler.isItemValid(m_150661_(), stack);
    }

    @Override
    public int m_6641_() {
        return itemHandler.getSlotLimit(m_150661_());
    }

    @Override
    public ItemStack m_6201_(int amount) {
        return itemHandler.extractItem(m_150661_(), amount, false);
    }
}
