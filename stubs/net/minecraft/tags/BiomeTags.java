// Stand-in for Minecraft 1.20.1: not the real BiomeTags; declares only what the mod uses.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Biome;

public final class BiomeTags {
    /** IS_OCEAN */
    public static final TagKey<Biome> f_207603_ = new TagKey<>(Registries.f_256952_, new ResourceLocation("is_ocean"));
}
