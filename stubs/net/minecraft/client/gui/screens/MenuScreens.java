// Stand-in for Minecraft 1.20.1: not the real MenuScreens; declares only what the mod uses.
package net.minecraft.client.gui.screens;

public class MenuScreens {
}
