// Stand-in for Minecraft 1.20.1: not the real SimpleContainer; declares only what the mod uses.
package net.minecraft.world;

import net.minecraft.core.NonNullList;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** A container that holds its stacks in a list. */
public class SimpleContainer implements Container {
    private final int size;
    /** items */
    public final NonNullList<ItemStack> f_19147_;

    public SimpleContainer(int size) {
        this.size = size;
        this.f_19147_ = NonNullList.m_122780_(size, ItemStack.f_41583_);
    }

    public SimpleContainer(ItemStack... stacks) {
        this.size = stacks.length;
        this.f_19147_ = NonNullList.m_122780_(size, ItemStack.f_41583_);
        for (int i = 0; i < stacks.length; i++) {
            f_19147_.set(i, stacks[i]);
        }
    }

    @Override
    public int m_6643_() {
        return size;
    }

    @Override
    public boolean m_7983_() {
        return f_19147_.stream().allMatch(ItemStack::m_41619_);
    }

    @Override
    public ItemStack m_8020_(int slot) {
        return slot >= 0 && slot < size ? f_19147_.get(slot) : ItemStack.f_41583_;
    }

    @Override
    public ItemStack m_7407_(int slot, int amount) {
        ItemStack removed = ContainerHelper.m_18969_(f_19147_, slot, amount);
        if (!removed.m_41619_()) {
            m_6596_();
        }
        return removed;
    }

    @Override
    public ItemStack m_8016_(int slot) {
        return ContainerHelper.m_18966_(f_19147_, slot);
    }

    @Override
    public void m_6836_(int slot, ItemStack stack) {
        // Minecraft also cuts a stack above the maximum stack size down to that size; this stub
        // stores it as given.
        f_19147_.set(slot, stack);
        m_6596_();
    }

    /**
     * Empty here; in Minecraft, setChanged tells the container's listeners.
     */
    @Override
    public void m_6596_() {
    }

    @Override
    public boolean m_6542_(Player player) {
        return true;
    }

    @Override
    public void m_6211_() {
        for (int i = 0; i < size; i++) {
            f_19147_.set(i, ItemStack.f_41583_);
        }
        m_6596_();
    }
}
