// Stand-in for Minecraft 1.20.1: not the real KeyMapping; declares only what the mod uses.
package net.minecraft.client;

public class KeyMapping {
}
