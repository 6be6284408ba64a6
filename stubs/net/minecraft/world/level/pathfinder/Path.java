// Stand-in for Minecraft 1.20.1: not the real Path; declares only what the mod uses.
package net.minecraft.world.level.pathfinder;

public class Path {
}
