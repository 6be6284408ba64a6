// Stand-in for Minecraft 1.20.1: not the real Resource; declares only what the mod uses.
package net.minecraft.server.packs.resources;

public class Resource {
}
