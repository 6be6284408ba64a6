// Stand-in for Minecraft 1.20.1: not the real Item; declares only what the mod uses.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;

public class Item implements ItemLike {
    /** The block item of each block, filled as block items are made. */
    public static final Map<Block, Item> BY_BLOCK = new HashMap<>();

    private final Properties properties;
    private final Set<TagKey<Item>> tags = new HashSet<>();
    private String fallbackName;

    public Item() {
        this(new Properties());
    }

    public Item(Properties properties) {
        this.properties = properties == null ? new Properties() : properties;
    }

    public static class Properties {
        int stackLimit = 64;
        int durability;
    }

    /** asItem */
    @Override
    public Item m_5456_() {
        return this;
    }

    /** getDefaultInstance */
    public ItemStack m_7968_() {
        return new ItemStack(this);
    }

    /** The stand-in's count limit of one stack. */
    public int stackLimit() {
        return properties.durability > 0 ? 1 : properties.stackLimit;
    }

    /** The stand-in's maximum damage; 0 for items that do not wear. */
    public int durability() {
        return properties.durability;
    }

    /** Puts the item in a tag (the stand-in has no tag data files). */
    public Item withTag(TagKey<Item> tag) {
        tags.add(tag);
        return this;
    }

    /** Whether the item was put in the tag. */
    public boolean isInTag(TagKey<Item> tag) {
        return tags.contains(tag);
    }

    /** Names a vanilla item that is not in the item registry. */
    public Item named(String name) {
        this.fallbackName = name;
        return this;
    }

    /** The registry path of the item, or its given name. */
    public String displayName() {
        ResourceLocation key = BuiltInRegistries.f_257033_.m_7981_(this);
        return key != null ? key.m_135815_() : fallbackName != null ? fallbackName : getClass().getSimpleName();
    }
    /** getMaxStackSize */
    public int m_41459_() {
        return stackLimit();
    }
}
