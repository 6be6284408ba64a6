// Stand-in for Minecraft 1.20.1: not the real CustomRecipe; declares only what the mod uses.
package net.minecraft.world.item.crafting;

public abstract class CustomRecipe implements CraftingRecipe {
}
