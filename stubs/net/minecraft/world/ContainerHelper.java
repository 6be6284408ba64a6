// Stand-in for Minecraft 1.20.1: not the real ContainerHelper; declares only what the mod uses.
package net.minecraft.world;

public class ContainerHelper {
}
