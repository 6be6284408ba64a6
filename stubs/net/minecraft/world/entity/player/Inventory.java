// Stand-in for Minecraft 1.20.1: not the real Inventory; declares only what the mod uses.
package net.minecraft.world.entity.player;

import net.minecraft.world.Container;
import java.util.List;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {

    /** player */
    public final Player f_35978_;

    public Inventory(Player player) {
        this.f_35978_ = player;
    }

    /** items */
    public final NonNullList<ItemStack> f_35974_ = NonNullList.m_122780_(36, ItemStack.f_41583_);

    /** armor */
    public final NonNullList<ItemStack> f_35975_ = NonNullList.m_122780_(4, ItemStack.f_41583_);

    /** offhand */
    public final NonNullList<ItemStack> f_35976_ = NonNullList.m_122780_(1, ItemStack.f_41583_);

    /** selected */
    public int f_35977_;

    private final List<NonNullList<ItemStack>> compartments = List.of(f_35974_, f_35975_, f_35976_);

    /**
     * add: the items go onto main stacks of the same item and tag first, then into empty main
     * slots, and are taken from the stack passed in; true when all of them went in.
     */
    public boolean m_36054_(ItemStack stack) {
        if (stack.m_41619_()) {
            return false;
        }
        // Unlike Minecraft, the held slot and off hand get no first try.
        for (int i = 0; i < f_35974_.size() && !stack.m_41619_(); i++) {
            ItemStack slot = f_35974_.get(i);
            if (!slot.m_41619_() && slot.m_41753_() && ItemStack.m_150942_(slot, stack)) {
                int moved = Math.max(0, Math.min(stack.m_41613_(), slot.m_41741_() - slot.m_41613_()));
                slot.m_41769_(moved);
                stack.m_41774_(moved);
            }
        }
        for (int i = 0; i < f_35974_.size() && !stack.m_41619_(); i++) {
            if (f_35974_.get(i).m_41619_()) {
                f_35974_.set(i, stack.m_41620_(stack.m_41741_()));
            }
        }
        // Minecraft returns true if any part went in, and a creative player uses up what does not
        // fit.
        return stack.m_41619_();
    }

    /** save: every non-empty slot with its slot number (armour from 100, off hand 150). */
    public ListTag m_36026_(ListTag list) {
        save(list, f_35974_, 0);
        save(list, f_35975_, 100);
        save(list, f_35976_, 150);
        return list;
    }

    private static void save(ListTag list, List<ItemStack> stacks, int base) {
        for (int i = 0; i < stacks.size(); i++) {
            if (!stacks.get(i).m_41619_()) {
                CompoundTag entry = new CompoundTag();
                entry.m_128344_("Slot", (byte) (base + i));
                stacks.get(i).m_41739_(entry);
                list.add(entry);
            }
        }
    }

    /** load: replaces the contents with a list written by save. */
    public void m_36035_(ListTag list) {
        m_6211_();
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.m_128728_(i);
            int slot = entry.m_128445_("Slot") & 255;
            ItemStack stack = ItemStack.m_41712_(entry);
            if (slot < f_35974_.size()) {
                f_35974_.set(slot, stack);
            } else if (slot >= 100 && slot < 100 + f_35975_.size()) {
                f_35975_.set(slot - 100, stack);
            } else if (slot >= 150 && slot < 150 + f_35976_.size()) {
                f_35976_.set(slot - 150, stack);
            }
        }
    }

    /** getContainerSize: main, armour and offhand slots in that order */
    public int m_6643_() {
        return f_35974_.size() + f_35975_.size() + f_35976_.size();
    }

    @Override
    public boolean m_7983_() {
        return compartments.stream().allMatch(list -> list.stream().allMatch(ItemStack::m_41619_));
    }

    /** getItem */
    public ItemStack m_8020_(int slot) {
        NonNullList<ItemStack> list = listFor(slot);
        return list == null ? ItemStack.f_41583_ : list.get(indexIn(slot));
    }

    @Override
    public ItemStack m_7407_(int slot, int amount) {
        ItemStack stack = m_8020_(slot);
        return stack.m_41619_() || amount <= 0 ? ItemStack.f_41583_ : stack.m_41620_(amount);
    }

    @Override
    public ItemStack m_8016_(int slot) {
        ItemStack stack = m_8020_(slot);
        m_6836_(slot, ItemStack.f_41583_);
        return stack;
    }

    /** setItem */
    public void m_6836_(int slot, ItemStack stack) {
        NonNullList<ItemStack> list = listFor(slot);
        if (list != null) {
            list.set(indexIn(slot), stack);
        }
    }

    /** setChanged */
    public void m_6596_() {
    }

    @Override
    public boolean m_6542_(Player player) {
        // Minecraft accepts any player within eight blocks of a living owner; this stub accepts
        // only the owner.
        return player == f_35978_;
    }

    /** clearContent */
    public void m_6211_() {
        f_35974_.replaceAll(stack -> ItemStack.f_41583_);
        f_35975_.replaceAll(stack -> ItemStack.f_41583_);
        f_35976_.replaceAll(stack -> ItemStack.f_41583_);
    }

    /** The inventory's tick, run by its player's: every stack's inventoryTick, with its slot in its list and whether it is the held one. */
    public void tick() {
        for (NonNullList<ItemStack> list : compartments) {
            for (int i = 0; i < list.size(); i++) {
                ItemStack stack = list.get(i);
                if (!stack.m_41619_()) {
                    // Minecraft passes true in every list at the selected index; this stub only in
                    // the main list.
                    stack.m_41720_().m_6883_(stack, f_35978_.m_9236_(), f_35978_, i, list == f_35974_ && i == f_35977_);
                }
            }
        }
    }

    /** getSelected */
    public ItemStack m_36056_() {
        return f_35974_.get(f_35977_);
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
