// Stand-in for Minecraft 1.20.1: not the real UniformGenerator; declares only what the mod uses.
package net.minecraft.world.level.storage.loot.providers.number;

public class UniformGenerator {
}
