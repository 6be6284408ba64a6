/*
 * Registers one custom recipe serializer under the "imode" namespace. register attaches it to the
 * mod event bus.
 */
package com.nortevia.registry;

import com.nortevia.recipe.BloodboundCoinRecipe;

import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.SimpleCraftingRecipeSerializer;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class ModRecipeSerializers {

   public static final DeferredRegister<RecipeSerializer<?>> RECIPE_SERIALIZERS =
         DeferredRegister.create(ForgeRegistries.RECIPE_SERIALIZERS, "imode");

   /**
    * SimpleCraftingRecipeSerializer builds each recipe through BloodboundCoinRecipe::new instead
    * of reading ingredients or a result from JSON. The recipe's matching and output therefore live
    * in that class's code.
    */
   public static final RegistryObject<RecipeSerializer<BloodboundCoinRecipe>> BLOODBOUND_COIN =
         RECIPE_SERIALIZERS.register("bloodbound_coin",
               () -> new SimpleCraftingRecipeSerializer<>(BloodboundCoinRecipe::new));

   private ModRecipeSerializers() {
   }

   /**
    * Must run once on the mod event bus before registry events. Otherwise BLOODBOUND_COIN never
    * resolves.
    */
   public static void register(IEventBus modEventBus) {
      RECIPE_SERIALIZERS.register(modEventBus);
   }
}
