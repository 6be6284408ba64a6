// Stand-in for Minecraft 1.20.1: not the real ChunkPos; declares only what the mod uses.
package net.minecraft.world.level;

public class ChunkPos {
}
