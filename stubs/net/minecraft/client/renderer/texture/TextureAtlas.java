// Stand-in for Minecraft 1.20.1: not the real TextureAtlas; declares only what the mod uses.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

/** The stand-in keeps no atlas; only the block atlas's name is declared. */
public class TextureAtlas {
    /** LOCATION_BLOCKS */
    public static final ResourceLocation f_118259_ = new ResourceLocation("minecraft", "textures/atlas/blocks.png");
}
