// Stand-in for Minecraft 1.20.1: not the real ItemTags; declares only what the mod uses.
package net.minecraft.tags;

import net.minecraft.world.item.Item;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.core.registries.Registries;
public final class ItemTags {
    /** a vanilla item tag */
    public static final TagKey<Item> f_13149_ = TagKey.m_203882_(Registries.f_256913_, new ResourceLocation("minecraft", "f_13149_"));
    /** a vanilla item tag */
    public static final TagKey<Item> f_13168_ = TagKey.m_203882_(Registries.f_256913_, new ResourceLocation("minecraft", "f_13168_"));
    /** a vanilla item tag */
    public static final TagKey<Item> f_13182_ = TagKey.m_203882_(Registries.f_256913_, new ResourceLocation("minecraft", "f_13182_"));
}
