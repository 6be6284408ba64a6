// Stand-in for Minecraft 1.20.1: not the real AnvilMenu; declares only what the mod uses.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;

public class AnvilMenu extends AbstractContainerMenu {

    public AnvilMenu(int containerId, Inventory inventory) {
        super(null, containerId);
    }
}
