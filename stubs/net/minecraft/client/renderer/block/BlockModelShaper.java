// Stand-in for Minecraft 1.20.1: not the real BlockModelShaper; declares only what the mod uses.
package net.minecraft.client.renderer.block;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.world.level.block.state.BlockState;

/** The stand-in has no block models: every state's particle sprite fills the whole block atlas. */
public class BlockModelShaper {
    private final TextureAtlasSprite particle = new TextureAtlasSprite(0.0F, 1.0F, 0.0F, 1.0F);

    /** getParticleIcon */
    public TextureAtlasSprite m_110882_(BlockState state) {
        return particle;
    }
}
