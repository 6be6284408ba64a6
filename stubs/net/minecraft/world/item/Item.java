// Stand-in for Minecraft 1.20.1: not the real Item; declares only what the mod uses.
package net.minecraft.world.item;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.world.level.ItemLike;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.level.block.Block;

public class Item implements ItemLike {
    /** The block item of each block, filled as block items are made. */
    private static final Map<Block, Item> BY_BLOCK = new IdentityHashMap<>();

    /** The settings the item was made with. */
    protected final Properties properties;

    public Item(Properties properties) {
        this.properties = properties;
    }

    /** The block item made for a block, or air when none was. */
    public static Item byBlock(Block block) {
        Item item = BY_BLOCK.get(block);
        return item != null ? item : Items.f_41852_;
    }

    static void registerBlockItem(Block block, Item item) {
        BY_BLOCK.put(block, item);
    }

    /** asItem */
    @Override
    public Item m_5456_() {
        return this;
    }

    /** getMaxStackSize */
    public int m_41459_() {
        return properties.maxStackSize;
    }


    @Override
    public String toString() {
        return String.valueOf(net.minecraftforge.registries.ForgeRegistries.ITEMS.getKey(this));
    }

    public static class Properties {
        public int maxStackSize = 64;
        public int maxDamage;
        public FoodProperties foodProperties;

        /** stacksTo */
        public Properties m_41487_(int maxStackSize) {
            if (maxDamage > 0) {
                throw new RuntimeException("Unable to have damage AND stack.");
            }
            this.maxStackSize = maxStackSize;
            return this;
        }

        /** durability */
        public Properties m_41503_(int maxDamage) {
            this.maxDamage = maxDamage;
            this.maxStackSize = 1;
            return this;
        }

        /** food */
        public Properties m_41489_(FoodProperties food) {
            this.foodProperties = food;
            return this;
        }
    }

    /** Item tag contents: what the stand-in's data packs would put in each tag. */
    private static final Map<net.minecraft.tags.TagKey<Item>, java.util.Set<Item>> TAGS = new java.util.HashMap<>();

    /** Puts an item in a tag. */
    public static void addToTag(net.minecraft.tags.TagKey<Item> tag, Item item) {
        TAGS.computeIfAbsent(tag, key -> java.util.Collections.newSetFromMap(new IdentityHashMap<>())).add(item);
    }

    /** Whether a tag holds the item. */
    public static boolean isInTag(net.minecraft.tags.TagKey<Item> tag, Item item) {
        java.util.Set<Item> items = TAGS.get(tag);
        return items != null && items.contains(item);
    }
}
