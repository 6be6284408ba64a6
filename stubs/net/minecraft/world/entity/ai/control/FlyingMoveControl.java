// Stand-in for Minecraft 1.20.1: not the real FlyingMoveControl; declares only what the mod uses.
package net.minecraft.world.entity.ai.control;

public class FlyingMoveControl {
}
