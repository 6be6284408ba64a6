// Stand-in for Minecraft 1.20.1: not the real Frustum; declares only what the mod uses.
package net.minecraft.client.renderer.culling;

public class Frustum {
}
