// Stand-in for Minecraft 1.20.1: not the real CraftingBookCategory; declares only what the mod uses.
package net.minecraft.world.item.crafting;

public enum CraftingBookCategory {
    BUILDING,
    REDSTONE,
    EQUIPMENT,
    MISC
}
