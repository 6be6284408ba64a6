// Stand-in for Minecraft 1.20.1: not the real LevelReader; only what the mod uses.
package net.minecraft.world.level;

public interface LevelReader extends BlockGetter {
}
