// Stand-in for Minecraft 1.20.1: not the real Biomes; declares only what the mod uses.
package net.minecraft.world.level.biome;

import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** The vanilla biomes the stand-in's levels use. */
public class Biomes {
    /** PLAINS */
    public static final ResourceKey<Biome> f_48202_ = ResourceKey.m_135785_(Registries.f_256952_, new ResourceLocation("plains"));

    /** The holder a level answers for a biome key: the biome with no tags. */
    public static Holder<Biome> holder(ResourceKey<Biome> key) {
        // A fresh untagged Biome each call; vanilla holders share registered biomes.
        return new Holder.Keyed<>(key, new Biome(), Set.of());
    }

    /** DARK_FOREST */
    public static final ResourceKey<Biome> f_48151_ = ResourceKey.m_135785_(Registries.f_256952_, new ResourceLocation("dark_forest"));
}
