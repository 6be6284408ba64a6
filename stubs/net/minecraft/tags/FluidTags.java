// Stand-in for Minecraft 1.20.1: not the real FluidTags; declares only what the mod uses.
package net.minecraft.tags;

import net.minecraft.world.level.material.Fluid;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.resources.ResourceKey;
import net.minecraft.core.registries.Registries;
public final class FluidTags {
    /** WATER */
    public static final TagKey<Fluid> f_13131_ = TagKey.m_203882_(ResourceKey.createRegistryKey(new ResourceLocation("fluid")), new ResourceLocation("minecraft", "water"));
    /** LAVA */
    public static final TagKey<Fluid> f_13132_ = TagKey.m_203882_(ResourceKey.createRegistryKey(new ResourceLocation("fluid")), new ResourceLocation("minecraft", "lava"));
}
