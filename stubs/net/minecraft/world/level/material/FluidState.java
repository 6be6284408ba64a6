// Stand-in for Minecraft 1.20.1: not the real FluidState; declares only what the mod uses.
package net.minecraft.world.level.material;

public class FluidState {
}
