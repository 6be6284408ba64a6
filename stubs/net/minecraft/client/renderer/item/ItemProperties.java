// Stand-in for Minecraft 1.20.1: not the real ItemProperties; declares only what the mod uses.
package net.minecraft.client.renderer.item;

public class ItemProperties {
}
