// Stand-in for Minecraft 1.20.1: not the real ItemBlockRenderTypes; declares only what the mod uses.
package net.minecraft.client.renderer;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.level.block.Block;

/** The render layer chosen for each block. */
public class ItemBlockRenderTypes {
    private static final Map<Block, RenderType> LAYERS = new HashMap<>();

    public static void setRenderLayer(Block block, RenderType type) {
        LAYERS.put(block, type);
    }

    /** The layer set for the block, or null when none was set. */
    public static RenderType layerOf(Block block) {
        return LAYERS.get(block);
    }
}
