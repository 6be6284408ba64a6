// Stand-in for Minecraft 1.20.1: not the real MultiBufferSource; declares only what the mod uses.
package net.minecraft.client.renderer;

public interface MultiBufferSource {
}
