/*
 * Registers the mod's container menu types under the "imode" namespace through one deferred
 * register. Each field queues a MenuType built by IForgeMenuType.create from a menu constructor
 * reference. register attaches the queue to the mod event bus, after which each RegistryObject
 * resolves to its MenuType.
 */
package com.nortevia.registry;

import com.nortevia.menu.EssenceExtractorMenu;
import com.nortevia.menu.FamiliarStorageMenu;
import com.nortevia.menu.GrimoireMenu;
import com.nortevia.menu.HerbDryingRackMenu;
import com.nortevia.menu.LesserGrimoireV2Menu;
import com.nortevia.menu.MagicLecternMenu;
import com.nortevia.menu.OssuaryWorkbenchMenu;
import com.nortevia.menu.RitualBrazierMenu;
import com.nortevia.menu.WitchCraftingMenu;

import net.minecraft.world.inventory.MenuType;
import net.minecraftforge.common.extensions.IForgeMenuType;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Holds only static state. MENUS must stay above the fields that register into it, since static
 * initializers run in order.
 */
public final class ModMenus {

   // ─── Registro dos MenuType ────────────────────────────────────────────────

   public static final DeferredRegister<MenuType<?>> MENUS =
         DeferredRegister.create(ForgeRegistries.MENU_TYPES, "imode");

   /**
    * IForgeMenuType.create takes a factory of window id, player inventory and a FriendlyByteBuf,
    * so each constructor reference here picks the menu's three-argument constructor. The buffer
    * carries extra data the server sends when opening the menu, so its layout must match on both
    * sides.
    */
   public static final RegistryObject<MenuType<RitualBrazierMenu>> RITUAL_BRAZIER_MENU =
         MENUS.register("ritual_brazier",
               () -> IForgeMenuType.create(RitualBrazierMenu::new));

   public static final RegistryObject<MenuType<OssuaryWorkbenchMenu>> OSSUARY_WORKBENCH_MENU =
         MENUS.register("ossuary_workbench",
               () -> IForgeMenuType.create(OssuaryWorkbenchMenu::new));

   public static final RegistryObject<MenuType<EssenceExtractorMenu>> ESSENCE_EXTRACTOR_MENU =
         MENUS.register("essence_extractor",
               () -> IForgeMenuType.create(EssenceExtractorMenu::new));

   public static final RegistryObject<MenuType<MagicLecternMenu>> MAGIC_LECTERN_MENU =
         MENUS.register("magic_lectern",
               () -> IForgeMenuType.create(MagicLecternMenu::new));

   public static final RegistryObject<MenuType<GrimoireMenu>> GRIMOIRE_MENU =
         MENUS.register("grimoire",
               () -> IForgeMenuType.create(GrimoireMenu::new));

   public static final RegistryObject<MenuType<LesserGrimoireV2Menu>> LESSER_GRIMOIRE_V2_MENU =
         MENUS.register("lesser_grimoire_v2",
               () -> IForgeMenuType.create(LesserGrimoireV2Menu::new));

   public static final RegistryObject<MenuType<WitchCraftingMenu>> WITCH_CRAFTING_MENU =
         MENUS.register("witch_crafting",
               () -> IForgeMenuType.create(WitchCraftingMenu::new));

   public static final RegistryObject<MenuType<FamiliarStorageMenu>> FAMILIAR_STORAGE_MENU =
         MENUS.register("familiar_storage",
               () -> IForgeMenuType.create(FamiliarStorageMenu::new));

   public static final RegistryObject<MenuType<HerbDryingRackMenu>> HERB_DRYING_RACK_MENU =
         MENUS.register("herb_drying_rack",
               () -> IForgeMenuType.create(HerbDryingRackMenu::new));

   /**
    * Must be called once with the mod event bus before registry events fire. Otherwise no MenuType
    * is created and get() on these fields fails.
    */
   public static void register(IEventBus modEventBus) {
      MENUS.register(modEventBus);
   }

   /**
    * Blocks instantiation, since the class is used only through its static members.
    */
   private ModMenus() {}
}
