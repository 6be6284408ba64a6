// Stand-in for Minecraft 1.20.1: not the real ItemLike; declares only what the mod uses.
package net.minecraft.world.level;

public interface ItemLike {
}
