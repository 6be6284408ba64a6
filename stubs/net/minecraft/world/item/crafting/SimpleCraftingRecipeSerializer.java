// Stand-in for Minecraft 1.20.1: not the real SimpleCraftingRecipeSerializer; declares only what the mod uses.
package net.minecraft.world.item.crafting;

public class SimpleCraftingRecipeSerializer<T extends CraftingRecipe> implements RecipeSerializer<T> {
}
