// Stand-in for Minecraft 1.20.1: not the real LevelChunkSection; declares only what the mod uses.
package net.minecraft.world.level.chunk;

public class LevelChunkSection {
}
