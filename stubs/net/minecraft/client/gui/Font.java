// Stand-in for Minecraft 1.20.1: not the real Font; declares only what the mod uses.
package net.minecraft.client.gui;

public class Font {
}
