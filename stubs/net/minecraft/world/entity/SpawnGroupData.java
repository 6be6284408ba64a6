// Stand-in for Minecraft 1.20.1: not the real SpawnGroupData; only what the mod uses.
package net.minecraft.world.entity;

/** Data shared by mobs spawned together. */
public interface SpawnGroupData {
}
