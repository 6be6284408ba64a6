// Stand-in for Minecraft 1.20.1: not the real Property; declares only what the mod uses.
package net.minecraft.world.level.block.state.properties;

public abstract class Property<T extends Comparable<T>> {
}
