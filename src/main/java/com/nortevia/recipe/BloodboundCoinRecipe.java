/*
 * Crafting recipe that turns exactly one owned player blood and one weird coin, in any slots, into
 * a bloodbound coin. The matching step screens the grid, and the assembly step builds the result
 * from the blood's data. The overrides at the bottom route the game's recipe hooks to these two
 * methods and to the registered serializer.
 */
package com.nortevia.recipe;

import com.nortevia.item.BloodIdentityData;
import com.nortevia.registry.ModItems;
import com.nortevia.registry.ModRecipeSerializers;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.CustomRecipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.level.Level;

public class BloodboundCoinRecipe extends CustomRecipe {
    public BloodboundCoinRecipe(ResourceLocation id, CraftingBookCategory category) {
        super(id, category);
    }

    /**
     * Any other item or a second copy of either ingredient fails at once. For example, blood plus
     * coin plus a stick fails, and so does blood plus two coins.
     */
    public boolean matches(CraftingContainer container, Level level) {
        ItemStack blood = ItemStack.f_41583_;
        ItemStack coin = ItemStack.f_41583_;

        for (int i = 0; i < container.m_6643_(); i++) {
            ItemStack stack = container.m_8020_(i);
            if (stack.m_41619_()) {
                continue;
            }

            if (stack.m_150930_(ModItems.PLAYER_BLOOD.get())) {
                if (!blood.m_41619_()) {
                    return false;
                }
                blood = stack;
            } else if (stack.m_150930_(ModItems.WEIRD_COIN.get())) {
                if (!coin.m_41619_()) {
                    return false;
                }
                coin = stack;
            } else {
                return false;
            }
        }

        // Blood that has no owner does not match even when the ingredients are right.
        return !coin.m_41619_() && !blood.m_41619_() && BloodIdentityData.hasOwner(blood);
    }

    public ItemStack assemble(CraftingContainer container, RegistryAccess registryAccess) {
        ItemStack blood = ItemStack.f_41583_;
        // Takes the first blood found and relies on matches having already checked that there is
        // exactly one.
        for (int i = 0; i < container.m_6643_(); i++) {
            ItemStack stack = container.m_8020_(i);
            if (stack.m_150930_(ModItems.PLAYER_BLOOD.get())) {
                blood = stack;
                break;
            }
        }
        // Returns empty for a grid that would not match, instead of producing an ownerless coin.
        if (blood.m_41619_() || !BloodIdentityData.hasOwner(blood)) {
            return ItemStack.f_41583_;
        }

        ItemStack result = new ItemStack(ModItems.BLOODBOUND_COIN.get());
        if (blood.m_41782_() && blood.m_41783_() != null) {
            // Takes a copy of the blood's whole tag, so the coin does not share that tag object
            // with the blood.
            result.m_41751_(blood.m_41783_().m_6426_());
        }
        // Runs after the tag copy, so the owner data is written on top of whatever the copied tag
        // held.
        BloodIdentityData.copyOwner(blood, result);
        return result;
    }

    // Needs room for at least the blood and the coin
    @Override
    public boolean m_8004_(int width, int height) {
        // A 1x2 or 2x1 grid is already enough.
        return width * height >= 2;
    }

    @Override
    public RecipeSerializer<?> m_7707_() {
        return ModRecipeSerializers.BLOODBOUND_COIN.get();
    }

    @Override
    public ItemStack m_5874_(CraftingContainer container, RegistryAccess access) {
        return assemble(container, access);
    }

    @Override
    public boolean m_5818_(CraftingContainer container, Level level) {
        return matches(container, level);
    }
}
