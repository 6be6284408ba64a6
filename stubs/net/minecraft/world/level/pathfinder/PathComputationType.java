// Stand-in for Minecraft 1.20.1: not the real PathComputationType; declares only what the mod uses.
package net.minecraft.world.level.pathfinder;

/**
 * Minecraft has LAND, WATER and AIR.
 */
public enum PathComputationType {
}
