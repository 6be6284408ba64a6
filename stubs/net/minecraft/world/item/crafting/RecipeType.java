// Stand-in for Minecraft 1.20.1: not the real RecipeType; declares only what the mod uses.
package net.minecraft.world.item.crafting;

public interface RecipeType<T extends Recipe<?>> {
    /** CRAFTING */
    RecipeType<CraftingRecipe> f_44107_ = simple("crafting");
    /** SMELTING */
    RecipeType<SmeltingRecipe> f_44108_ = simple("smelting");

    /** simple */
    static <T extends Recipe<?>> RecipeType<T> simple(String name) {
        return new RecipeType<>() {
            @Override
            public String toString() {
                return name;
            }
        };
    }
}
