// Stand-in for Minecraft 1.20.1: not the real Slot; declares only what the mod uses.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;

public class Slot {

    /** container */
    public final Container f_40218_;
    /** index in the menu, set by addSlot */
    public int f_40219_;
    private final int slot;
    /** x */
    public final int f_40220_;
    /** y */
    public final int f_40221_;

    public Slot(Container container, int slot, int x, int y) {
        this.f_40218_ = container;
        this.slot = slot;
        this.f_40220_ = x;
        this.f_40221_ = y;
    }

    /** getContainerSlot */
    public int m_150661_() {
        return slot;
    }
}
