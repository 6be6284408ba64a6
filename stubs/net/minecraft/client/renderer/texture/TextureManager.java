// Stand-in for Minecraft 1.20.1: not the real TextureManager; declares only what the mod uses.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/** Keeps the textures registered under their names. */
public class TextureManager {
    private final Map<ResourceLocation, DynamicTexture> textures = new HashMap<>();

    /** register */
    public void m_118495_(ResourceLocation location, DynamicTexture texture) {
        // Replaces silently; Minecraft also closes the texture it replaces.
        textures.put(location, texture);
    }

    /** The texture registered under the name, or null. */
    public DynamicTexture registered(ResourceLocation location) {
        return textures.get(location);
    }
}
