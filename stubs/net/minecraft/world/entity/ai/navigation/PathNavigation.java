// Stand-in for Minecraft 1.20.1: not the real PathNavigation; declares only what the mod uses.
package net.minecraft.world.entity.ai.navigation;

public abstract class PathNavigation {
}
