// Stand-in for Minecraft 1.20.1: not the real CollisionContext; declares only what the mod uses.
package net.minecraft.world.phys.shapes;

public interface CollisionContext {
}
