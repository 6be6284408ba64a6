/*
 * Fixes missing registry entries in the imode namespace when a world saved under older names
 * loads. rite_focus maps to the rite anchor, and evil_gnome and its spawn egg map to the alchemist
 * gnome. Any other missing name is left for default handling.
 */
package com.nortevia.registry;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.MissingMappingsEvent;

@Mod.EventBusSubscriber(modid = "imode", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class LegacyRegistryRemaps {
    private static final String LEGACY_RITE_FOCUS_PATH = "rite_focus";
    private static final String LEGACY_ALCHEMIST_ENTITY_PATH = "evil_gnome";
    private static final String LEGACY_ALCHEMIST_EGG_PATH = "evil_gnome_spawn_egg";

    private LegacyRegistryRemaps() {
    }

    // Points old registry names at their current blocks, items and entities
    @SubscribeEvent
    public static void onMissingMappings(MissingMappingsEvent event) {
        // Blocks and items are separate registries, so rite_focus has to be remapped in both.
        for (MissingMappingsEvent.Mapping<Block> mapping : event.getMappings(ForgeRegistries.Keys.BLOCKS, "imode")) {
            if (LEGACY_RITE_FOCUS_PATH.equals(mapping.getKey().m_135815_())) {
                mapping.remap(ModBlocks.RITE_ANCHOR.get());
            }
        }

        for (MissingMappingsEvent.Mapping<Item> mapping : event.getMappings(ForgeRegistries.Keys.ITEMS, "imode")) {
            if (LEGACY_RITE_FOCUS_PATH.equals(mapping.getKey().m_135815_())) {
                // The item form of rite_focus goes to the rite anchor block's item, keeping
                // inventories consistent with placed blocks.
                mapping.remap(ModBlocks.RITE_ANCHOR.get().m_5456_());
            } else if (LEGACY_ALCHEMIST_EGG_PATH.equals(mapping.getKey().m_135815_())) {
                mapping.remap(ModItems.ALCHEMIST_GNOME_SPAWN_EGG.get());
            }
        }

        for (MissingMappingsEvent.Mapping<EntityType<?>> mapping : event.getMappings(ForgeRegistries.Keys.ENTITY_TYPES, "imode")) {
            // Only the path is compared, because getMappings has already narrowed the list to the
            // imode namespace.
            if (LEGACY_ALCHEMIST_ENTITY_PATH.equals(mapping.getKey().m_135815_())) {
                mapping.remap(ModEntities.ALCHEMIST_GNOME.get());
            }
        }
    }
}
