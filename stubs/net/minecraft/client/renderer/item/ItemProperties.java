// Stand-in for Minecraft 1.20.1: not the real ItemProperties; declares only what the mod uses.
package net.minecraft.client.renderer.item;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

/** The model properties registered for each item, by name. */
public class ItemProperties {
    private static final Map<Item, Map<ResourceLocation, ClampedItemPropertyFunction>> PROPERTIES = new HashMap<>();

    public static void register(Item item, ResourceLocation name, ClampedItemPropertyFunction property) {
        PROPERTIES.computeIfAbsent(item, k -> new HashMap<>()).put(name, property);
    }

    /** getProperty: the property of that name registered for the item, or null */
    public static ClampedItemPropertyFunction m_117829_(Item item, ResourceLocation name) {
        Map<ResourceLocation, ClampedItemPropertyFunction> forItem = PROPERTIES.get(item);
        // Generic properties such as damage are never consulted here, unlike Minecraft, which
        // checks them first.
        return forItem == null ? null : forItem.get(name);
    }
}
