// Stand-in for Minecraft 1.20.1: not the real SmeltingRecipe; declares only what the mod uses.
package net.minecraft.world.item.crafting;

public class SmeltingRecipe {
}
