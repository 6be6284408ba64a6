// Stand-in for Minecraft 1.20.1: not the real BlockTags; declares only what the mod uses.
package net.minecraft.tags;

import net.minecraft.world.level.block.Block;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.core.registries.Registries;
public final class BlockTags {
    /** a vanilla block tag */
    public static final TagKey<Block> f_13035_ = TagKey.m_203882_(Registries.f_256747_, new ResourceLocation("minecraft", "f_13035_"));
    /** a vanilla block tag */
    public static final TagKey<Block> f_13106_ = TagKey.m_203882_(Registries.f_256747_, new ResourceLocation("minecraft", "f_13106_"));
    /** a vanilla block tag */
    public static final TagKey<Block> f_13041_ = TagKey.m_203882_(Registries.f_256747_, new ResourceLocation("minecraft", "f_13041_"));
    /** a vanilla block tag */
    public static final TagKey<Block> f_144258_ = TagKey.m_203882_(Registries.f_256747_, new ResourceLocation("minecraft", "f_144258_"));
    /** a vanilla block tag */
    public static final TagKey<Block> f_144259_ = TagKey.m_203882_(Registries.f_256747_, new ResourceLocation("minecraft", "f_144259_"));
    /** a vanilla block tag */
    public static final TagKey<Block> f_144262_ = TagKey.m_203882_(Registries.f_256747_, new ResourceLocation("minecraft", "f_144262_"));
}
