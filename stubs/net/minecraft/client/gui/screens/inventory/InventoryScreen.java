// Stand-in for Minecraft 1.20.1: not the real InventoryScreen; declares only what the mod uses.
package net.minecraft.client.gui.screens.inventory;

public class InventoryScreen {
}
