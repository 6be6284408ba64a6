// Stand-in for Minecraft 1.20.1: not the real Inventory; declares only what the mod uses.
package net.minecraft.world.entity.player;

import net.minecraft.world.Container;
import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {
    /** items: the 36 main slots, the first 9 the hotbar */
    public final NonNullList<ItemStack> f_35974_ = NonNullList.m_122780_(36, ItemStack.f_41583_);
    /** armor */
    public final NonNullList<ItemStack> f_35975_ = NonNullList.m_122780_(4, ItemStack.f_41583_);
    /** offhand */
    public final NonNullList<ItemStack> f_35976_ = NonNullList.m_122780_(1, ItemStack.f_41583_);
    /** selected hotbar slot */
    public int f_35977_;
    /** player */
    public final Player f_35978_;

    public Inventory(Player player) {
        this.f_35978_ = player;
    }

    /** getContainerSize: main, armour and offhand slots in that order */
    public int m_6643_() {
        return f_35974_.size() + f_35975_.size() + f_35976_.size();
    }

    /** getItem */
    public ItemStack m_8020_(int slot) {
        NonNullList<ItemStack> list = listFor(slot);
        return list == null ? ItemStack.f_41583_ : list.get(indexIn(slot));
    }

    /** setItem */
    public void m_6836_(int slot, ItemStack stack) {
        NonNullList<ItemStack> list = listFor(slot);
        if (list != null) {
            list.set(indexIn(slot), stack);
        }
    }

    /** add: into the first empty main slot; false when full */
    public boolean m_36054_(ItemStack stack) {
        if (stack.m_41619_()) {
            return false;
        }
        for (int i = 0; i < f_35974_.size(); i++) {
            if (f_35974_.get(i).m_41619_()) {
                f_35974_.set(i, stack);
                return true;
            }
        }
        return false;
    }

    /** getSelected */
    public ItemStack m_36056_() {
        return f_35974_.get(f_35977_);
    }

    /** setChanged */
    public void m_6596_() {
    }

    /** clearContent */
    public void m_6211_() {
        f_35974_.replaceAll(stack -> ItemStack.f_41583_);
        f_35975_.replaceAll(stack -> ItemStack.f_41583_);
        f_35976_.replaceAll(stack -> ItemStack.f_41583_);
    }

    private NonNullList<ItemStack> listFor(int slot) {
        if (slot < 0) {
            return null;
        }
        if (slot < f_35974_.size()) {
            return f_35974_;
        }
        if (slot < f_35974_.size() + f_35975_.size()) {
            return f_35975_;
        }
        return slot < m_6643_() ? f_35976_ : null;
    }

    private int indexIn(int slot) {
        if (slot < f_35974_.size()) {
            return slot;
        }
        if (slot < f_35974_.size() + f_35975_.size()) {
            return slot - f_35974_.size();
        }
        return slot - f_35974_.size() - f_35975_.size();
    }
}
