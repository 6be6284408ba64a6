// Stand-in for Minecraft 1.20.1: not the real ItemTags; declares only what the mod uses.
package net.minecraft.tags;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraftforge.registries.ForgeRegistries;

/** Item tags the mod reads; the vanilla items the stand-in has are put in them by id, as data packs would. */
public final class ItemTags {
    /** FLOWERS */
    public static final TagKey<Item> f_13149_ = create("flowers");
    /** PLANKS */
    public static final TagKey<Item> f_13168_ = create("planks");
    /** LOGS */
    public static final TagKey<Item> f_13182_ = create("logs");

    private ItemTags() {
    }

    private static TagKey<Item> create(String name) {
        return new TagKey<>(ForgeRegistries.Keys.ITEMS, new ResourceLocation("minecraft", name));
    }

    static {
        Object loaded = Items.f_41852_;
        for (ResourceLocation id : ForgeRegistries.ITEMS.getKeys()) {
            if (!"minecraft".equals(id.m_135827_())) {
                continue;
            }
            String path = id.m_135815_();
            Item item = ForgeRegistries.ITEMS.getValue(id);
            if (path.equals("dandelion") || path.equals("poppy")) {
                Item.addToTag(f_13149_, item);
            }
            if (path.endsWith("_planks")) {
                Item.addToTag(f_13168_, item);
            }
            if (path.endsWith("_log") || path.endsWith("_wood")) {
                Item.addToTag(f_13182_, item);
            }
        }
    }
}
