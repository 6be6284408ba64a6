// Stand-in for Minecraft 1.20.1: not the real AbstractContainerMenu; declares only what the mod uses.
package net.minecraft.world.inventory;

import net.minecraft.core.NonNullList;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {

    /** slots */
    public final NonNullList<Slot> f_38839_ = new NonNullList<>();
    /** containerId */
    public final int f_38840_;
    private final MenuType<?> menuType;

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.f_38840_ = containerId;
    }

    /** getType */
    public MenuType<?> m_6772_() {
        if (menuType == null) {
            throw new UnsupportedOperationException("Unable to construct this menu by type");
        }
        return menuType;
    }

    /** addSlot: the slot learns its index in the menu */
    protected Slot m_38897_(Slot slot) {
        slot.f_40219_ = f_38839_.size();
        f_38839_.add(slot);
        return slot;
    }

    /** getSlot */
    public Slot m_38853_(int index) {
        return f_38839_.get(index);
    }

    /** broadcastChanges: the stand-in's client reads the same stacks, so nothing is sent */
    public void m_38946_() {
    }

    /** clickMenuButton: no buttons unless a menu has them */
    public boolean m_6366_(Player player, int buttonId) {
        return false;
    }

    /** stillValid: a menu that says nothing else stays open while its player lives */
    public boolean m_6875_(Player player) {
        return player.m_6084_();
    }

    /** quickMoveStack: a menu that says nothing else cannot shift-move stacks */
    public ItemStack m_7648_(Player player, int index) {
        throw new UnsupportedOperationException(getClass().getSimpleName() + " does not move stacks");
    }

    /** removed: called when the player closes the menu */
    public void m_6877_(Player player) {
    }
}
