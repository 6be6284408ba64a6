// Stand-in for Minecraft 1.20.1: not the real DefaultRandomPos; declares only what the mod uses.
package net.minecraft.world.entity.ai.util;

public class DefaultRandomPos {
}
