// Stand-in for Minecraft 1.20.1: not the real EditBox; declares only what the mod uses.
package net.minecraft.client.gui.components;

public class EditBox {
}
