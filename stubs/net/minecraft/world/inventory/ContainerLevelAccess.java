// Stand-in for Minecraft 1.20.1: not the real ContainerLevelAccess; declares only what the mod uses.
package net.minecraft.world.inventory;

public interface ContainerLevelAccess {
}
