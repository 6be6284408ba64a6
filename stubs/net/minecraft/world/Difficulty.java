// Stand-in for Minecraft 1.20.1: not the real Difficulty; declares only what the mod uses.
package net.minecraft.world;

public enum Difficulty {
    PEACEFUL,
    HARD,
    EASY,
    NORMAL
}
