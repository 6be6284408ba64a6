// Stand-in for Minecraft 1.20.1: not the real DynamicTexture; declares only what the mod uses.
package net.minecraft.client.renderer.texture;

public class DynamicTexture {
}
