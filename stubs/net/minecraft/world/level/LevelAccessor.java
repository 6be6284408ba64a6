// Stand-in for Minecraft 1.20.1: not the real LevelAccessor; only what the mod uses.
package net.minecraft.world.level;

public interface LevelAccessor extends LevelReader {
}
