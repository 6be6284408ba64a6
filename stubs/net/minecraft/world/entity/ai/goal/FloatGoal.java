// Stand-in for Minecraft 1.20.1: not the real FloatGoal; declares only what the mod uses.
package net.minecraft.world.entity.ai.goal;

public class FloatGoal extends Goal {
}
