// Stand-in for Minecraft 1.20.1: not the real Biome; declares only what the mod uses.
package net.minecraft.world.level.biome;

public class Biome {
}
