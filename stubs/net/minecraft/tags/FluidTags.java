// Stand-in for Minecraft 1.20.1: not the real FluidTags; declares only what the mod uses.
package net.minecraft.tags;

public final class FluidTags {
}
