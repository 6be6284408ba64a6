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
    /**
     * Loads the recipes of the data packs on the class path (data/NAMESPACE/recipes/NAME.json), as
     * the server does when it starts. Only recipes whose serializer is a
     * SimpleCraftingRecipeSerializer can be made: their file names just the type and the category.
     */
    public void loadDataPacks() {
        try {
            for (java.nio.file.Path root : net.minecraft.server.packs.resources.ResourceManager.classPathFolders("data")) {
                try (java.util.stream.Stream<java.nio.file.Path> files = java.nio.file.Files.walk(root)) {
                    for (java.nio.file.Path file : files.filter(path -> path.toString().endsWith(".json")).toList()) {
                        java.nio.file.Path relative = root.relativize(file);
                        // Only files directly in recipes/; Minecraft also loads subfolders.
                        if (relative.getNameCount() == 3 && relative.getName(1).toString().equals("recipes")) {
                            String name = relative.getName(2).toString();
                            loadRecipe(new net.minecraft.resources.ResourceLocation(relative.getName(0).toString(), name.substring(0, name.length() - 5)),
                                    java.nio.file.Files.readString(file));
                        }
                    }
                }
            }
        } catch (java.io.IOException | java.net.URISyntaxException exception) {
            throw new IllegalStateException("Could not read the data packs' recipes", exception);
        }
    }

    private void loadRecipe(net.minecraft.resources.ResourceLocation id, String json) {
        java.util.regex.Matcher type = java.util.regex.Pattern.compile("\"type\"\\s*:\\s*\"([^\"]+)\"").matcher(json);
        java.util.regex.Matcher category = java.util.regex.Pattern.compile("\"category\"\\s*:\\s*\"([^\"]+)\"").matcher(json);
        if (!type.find()) {
            return;
        }
        RecipeSerializer<?> serializer = net.minecraftforge.registries.ForgeRegistries.RECIPE_SERIALIZERS.getValue(new net.minecraft.resources.ResourceLocation(type.group(1)));
        // Other recipe types are skipped silently; Minecraft parses them all.
        if (serializer instanceof SimpleCraftingRecipeSerializer<?> simple) {
            // An unknown category throws here; Minecraft falls back to MISC.
            addRecipe(simple.create(id, category.find() ? CraftingBookCategory.valueOf(category.group(1).toUpperCase(java.util.Locale.ROOT)) : CraftingBookCategory.MISC));
        }
    }
}
