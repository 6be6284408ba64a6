// Stand-in for Minecraft 1.20.1: not the real PlayerEnderChestContainer; declares only what the mod uses.
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;

/** A player's own ender chest: 27 slots that follow the player, not any chest block. */
public class PlayerEnderChestContainer extends SimpleContainer {
    public PlayerEnderChestContainer() {
        super(27);
    }
}
