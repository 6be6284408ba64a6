// Stand-in for Minecraft 1.20.1: not the real BiomeTags; declares only what the mod uses.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Biome;

public final class BiomeTags {
    /** IS_OCEAN */
    public static final TagKey<Biome> f_207603_ = new TagKey<>(Registries.f_256952_, new ResourceLocation("is_ocean"));

    /** IS_RIVER */
    public static final TagKey<Biome> f_207605_ = new TagKey<>(Registries.f_256952_, new ResourceLocation("is_river"));

    /** IS_BADLANDS */
    public static final TagKey<Biome> f_207607_ = new TagKey<>(Registries.f_256952_, new ResourceLocation("is_badlands"));

    /** IS_FOREST */
    public static final TagKey<Biome> f_207611_ = new TagKey<>(Registries.f_256952_, new ResourceLocation("is_forest"));

    /** HAS_DESERT_PYRAMID */
    public static final TagKey<Biome> f_215816_ = new TagKey<>(Registries.f_256952_, new ResourceLocation("has_structure/desert_pyramid"));

    /** IS_SAVANNA */
    public static final TagKey<Biome> f_263828_ = new TagKey<>(Registries.f_256952_, new ResourceLocation("is_savanna"));

    /** SPAWNS_SNOW_FOXES */
    public static final TagKey<Biome> f_263748_ = new TagKey<>(Registries.f_256952_, new ResourceLocation("spawns_snow_foxes"));

    /** SPAWNS_WHITE_RABBITS */
    public static final TagKey<Biome> f_263794_ = new TagKey<>(Registries.f_256952_, new ResourceLocation("spawns_white_rabbits"));
}
