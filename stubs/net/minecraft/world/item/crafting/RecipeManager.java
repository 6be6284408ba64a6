// Stand-in for Minecraft 1.20.1: not the real RecipeManager; declares only what the mod uses.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.world.Container;
import net.minecraft.world.level.Level;

/** The server's recipes (the stand-in loads no data packs; recipes are added in code). */
public class RecipeManager {
    private final List<Recipe<?>> recipes = new ArrayList<>();

    /** Adds a recipe; one with the same id replaces it. */
    public void addRecipe(Recipe<?> recipe) {
        recipes.removeIf(existing -> existing.m_6423_().equals(recipe.m_6423_()));
        recipes.add(recipe);
    }

    /** getRecipeFor: the first recipe of the type that matches the container. */
    @SuppressWarnings("unchecked")
    public <C extends Container, T extends Recipe<C>> Optional<T> m_44015_(RecipeType<T> type, C container, Level level) {
        for (Recipe<?> recipe : recipes) {
            if (recipe.m_6671_() == type && ((T) recipe).m_5818_(container, level)) {
                return Optional.of((T) recipe);
            }
        }
        return Optional.empty();
    }
}
