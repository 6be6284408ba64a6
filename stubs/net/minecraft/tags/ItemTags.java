// Stand-in for Minecraft 1.20.1: not the real ItemTags; declares only what the mod uses.
package net.minecraft.tags;

import net.minecraft.world.item.Item;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.Items;
import net.minecraftforge.registries.ForgeRegistries;
public final class ItemTags {
    /** a vanilla item tag */
    public static final TagKey<Item> f_13149_ = TagKey.m_203882_(Registries.f_256913_, new ResourceLocation("minecraft", "f_13149_"));
    /** a vanilla item tag */
    public static final TagKey<Item> f_13168_ = TagKey.m_203882_(Registries.f_256913_, new ResourceLocation("minecraft", "f_13168_"));
    /** a vanilla item tag */
    public static final TagKey<Item> f_13182_ = TagKey.m_203882_(Registries.f_256913_, new ResourceLocation("minecraft", "f_13182_"));

    private ItemTags() {
    }

    private static TagKey<Item> create(String name) {
        return new TagKey<>(ForgeRegistries.Keys.ITEMS, new ResourceLocation("minecraft", name));
    }

    static {
        // Fills tags by id name when this class loads, not from data pack files: dandelion and
        // poppy join f_13149_, ids ending _planks join f_13168_, and ids ending _log or _wood join
        // f_13182_.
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
