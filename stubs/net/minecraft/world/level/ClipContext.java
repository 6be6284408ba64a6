// Stand-in for Minecraft 1.20.1: not the real ClipContext; declares only what the mod uses.
package net.minecraft.world.level;

public class ClipContext {
    public enum Block {
        COLLIDER
    }

    public enum Fluid {
        NONE
    }
}
