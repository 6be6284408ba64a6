// Stand-in for Minecraft 1.20.1: not the real Registries; only what the mod uses.
package net.minecraft.core.registries;

import net.minecraft.world.level.block.Block;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.Structure;

/** The keys of the registries the mod names. */
public final class Registries {
    private Registries() {
    }

    /** DIMENSION */
    public static final ResourceKey<Registry<Level>> f_256858_ = ResourceKey.createRegistryKey(new ResourceLocation("dimension"));
    /** STRUCTURE */
    public static final ResourceKey<Registry<Structure>> f_256944_ = ResourceKey.createRegistryKey(new ResourceLocation("worldgen/structure"));
    /** ITEM */
    public static final ResourceKey<Registry<Item>> f_256913_ = ResourceKey.createRegistryKey(new ResourceLocation("item"));
    /** ENTITY_TYPE */
    public static final ResourceKey<Registry<EntityType<?>>> f_256939_ = ResourceKey.createRegistryKey(new ResourceLocation("entity_type"));
    /** CREATIVE_MODE_TAB */
    public static final ResourceKey<Registry<CreativeModeTab>> f_279569_ = ResourceKey.createRegistryKey(new ResourceLocation("creative_mode_tab"));
    /** BLOCK */
    public static final ResourceKey<Registry<Block>> f_256747_ = ResourceKey.createRegistryKey(new ResourceLocation("block"));

    /** FLUID */
    public static final ResourceKey<Registry<net.minecraft.world.level.material.Fluid>> f_256808_ = ResourceKey.createRegistryKey(new ResourceLocation("fluid"));

    /** BIOME */
    public static final ResourceKey<Registry<net.minecraft.world.level.biome.Biome>> f_256952_ = ResourceKey.createRegistryKey(new ResourceLocation("worldgen/biome"));
}
