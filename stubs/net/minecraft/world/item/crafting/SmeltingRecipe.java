// Stand-in for Minecraft 1.20.1: not the real SmeltingRecipe; declares only what the mod uses.
package net.minecraft.world.item.crafting;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** A furnace recipe: one input item, one result. */
public class SmeltingRecipe implements Recipe<Container> {
    private final ResourceLocation id;
    private final net.minecraft.world.item.Item input;
    private final ItemStack result;

    /**
     * Unlike vanilla, the input is one exact item rather than an Ingredient, and there is no
     * experience or cooking time.
     */
    public SmeltingRecipe(ResourceLocation id, net.minecraft.world.item.Item input, ItemStack result) {
        this.id = id;
        this.input = input;
        this.result = result;
    }

    @Override
    public boolean m_5818_(Container container, Level level) {
        return container.m_8020_(0).m_150930_(input);
    }

    @Override
    public ItemStack m_5874_(Container container, RegistryAccess registryAccess) {
        return result.m_41777_();
    }

    @Override
    public boolean m_8004_(int width, int height) {
        return true;
    }

    @Override
    public ItemStack m_8043_(RegistryAccess registryAccess) {
        return result;
    }

    @Override
    public ResourceLocation m_6423_() {
        return id;
    }

    @Override
    public RecipeSerializer<?> m_7707_() {
        // Vanilla returns the smelting serializer here, not null.
        return null;
    }

    @Override
    public RecipeType<?> m_6671_() {
        return RecipeType.f_44108_;
    }
}
