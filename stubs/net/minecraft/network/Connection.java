// Stand-in for Minecraft 1.20.1: not the real Connection; declares only what the mod uses.
package net.minecraft.network;

/**
 * Empty, unlike Minecraft's.
 */
public class Connection {
}
