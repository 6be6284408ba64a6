// Stand-in for Minecraft 1.20.1: not the real RecipeType; declares only what the mod uses.
package net.minecraft.world.item.crafting;

public interface RecipeType<T> {
}
