// Stand-in for Minecraft 1.20.1: not the real ShaderInstance; declares only what the mod uses.
package net.minecraft.client.renderer;

/** A shader program; the stand-in loads none. */
public class ShaderInstance {
}
