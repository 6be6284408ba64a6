// Stand-in for Minecraft 1.20.1: not the real Difficulty; declares only what the mod uses.
package net.minecraft.world;

/** From peaceful to hard, in that order. */
public enum Difficulty {
    PEACEFUL,
    EASY,
    NORMAL,
    HARD
}
