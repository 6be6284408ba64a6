// Stand-in for Minecraft 1.20.1: not the real FluidTags; declares only what the mod uses.
package net.minecraft.tags;


import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.Fluid;

public final class FluidTags {
    /** WATER */
    public static final TagKey<Fluid> f_13131_ = new TagKey<>(Registries.f_256808_, new ResourceLocation("water"));
    /** LAVA */
    public static final TagKey<Fluid> f_13132_ = new TagKey<>(Registries.f_256808_, new ResourceLocation("lava"));
}
