// Stand-in for Minecraft 1.20.1: not the real PlayerInfo; declares only what the mod uses.
package net.minecraft.client.multiplayer;

public class PlayerInfo {
}
