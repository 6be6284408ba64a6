// Stand-in for Minecraft 1.20.1: not the real DynamicTexture; declares only what the mod uses.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

/** A texture made from an image in memory. */
public class DynamicTexture {
    private final NativeImage pixels;

    public DynamicTexture(NativeImage pixels) {
        // Nothing is uploaded; Minecraft sends the pixels to the GPU.
        this.pixels = pixels;
    }

    /** getPixels */
    public NativeImage m_117991_() {
        return pixels;
    }
}
