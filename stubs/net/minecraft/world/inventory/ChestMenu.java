// Stand-in for Minecraft 1.20.1: not the real ChestMenu; declares only what the mod uses.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;

public class ChestMenu extends AbstractContainerMenu {

    private final Container container;
    private final int rows;

    /** A chest menu over a container of rows of nine; its vanilla menu type is not in this stand-in yet. */
    public ChestMenu(MenuType<?> type, int containerId, Inventory inventory, Container container, int rows) {
        super(type, containerId);
        this.container = container;
        this.rows = rows;
    }

    /** threeRows */
    public static ChestMenu m_39237_(int containerId, Inventory inventory, Container container) {
        return new ChestMenu(null, containerId, inventory, container, 3);
    }

    /** sixRows */
    public static ChestMenu m_39246_(int containerId, Inventory inventory, Container container) {
        return new ChestMenu(null, containerId, inventory, container, 6);
    }

    /** getContainer */
    public Container m_39261_() {
        return container;
    }

    /** getRowCount */
    public int m_39265_() {
        return rows;
    }
}
