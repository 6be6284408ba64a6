// Stand-in for Minecraft 1.20.1: not the real SimpleCraftingRecipeSerializer; declares only what the mod uses.
package net.minecraft.world.item.crafting;

import net.minecraft.resources.ResourceLocation;

/** Makes a code-defined crafting recipe from its id and book category alone. */
public class SimpleCraftingRecipeSerializer<T extends CraftingRecipe> implements RecipeSerializer<T> {
    private final Factory<T> constructor;

    public SimpleCraftingRecipeSerializer(Factory<T> constructor) {
        this.constructor = constructor;
    }

    /** The recipe a data file of this type names (its only field is the category). */
    public T create(ResourceLocation id, CraftingBookCategory category) {
        return constructor.m_246991_(id, category);
    }

    @FunctionalInterface
    public interface Factory<T extends CraftingRecipe> {
        /** create */
        T m_246991_(ResourceLocation id, CraftingBookCategory category);
    }
}
