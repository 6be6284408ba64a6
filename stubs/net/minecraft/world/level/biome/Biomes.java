// Stand-in for Minecraft 1.20.1: not the real Biomes; declares only what the mod uses.
package net.minecraft.world.level.biome;

public class Biomes {
}
