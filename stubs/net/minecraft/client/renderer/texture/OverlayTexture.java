// Stand-in for Minecraft 1.20.1: not the real OverlayTexture; declares only what the mod uses.
package net.minecraft.client.renderer.texture;

public class OverlayTexture {

    /** NO_OVERLAY: the packed overlay coordinates for no hurt or white flash */
    public static final int f_118083_ = 10 << 16;
}
