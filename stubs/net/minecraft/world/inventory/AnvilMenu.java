// Stand-in for Minecraft 1.20.1: not the real AnvilMenu; declares only what the mod uses.
package net.minecraft.world.inventory;

public class AnvilMenu extends AbstractContainerMenu {
}
