// Stand-in for Minecraft 1.20.1: not the real DefaultPlayerSkin; declares only what the mod uses.
package net.minecraft.client.resources;

public class DefaultPlayerSkin {
}
