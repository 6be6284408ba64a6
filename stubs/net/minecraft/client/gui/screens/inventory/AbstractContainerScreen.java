// Stand-in for Minecraft 1.20.1: not the real AbstractContainerScreen; declares only what the mod uses.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.world.inventory.AbstractContainerMenu;

public abstract class AbstractContainerScreen<T extends AbstractContainerMenu> extends Screen {
    /** menu */
    protected final T f_97732_;

    public AbstractContainerScreen(T menu, net.minecraft.world.entity.player.Inventory inventory, net.minecraft.network.chat.Component title) {
        super(title);
        this.f_97732_ = menu;
    }

    /** getMenu */
    public T m_6262_() {
        return f_97732_;
    }
}
