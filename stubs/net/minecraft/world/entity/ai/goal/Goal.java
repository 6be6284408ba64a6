// Stand-in for Minecraft 1.20.1: not the real Goal; declares only what the mod uses.
package net.minecraft.world.entity.ai.goal;

public abstract class Goal {
    public enum Flag {
        MOVE,
        LOOK
    }
}
