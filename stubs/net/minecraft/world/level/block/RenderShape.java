// Stand-in for Minecraft 1.20.1: not the real RenderShape; declares only what the mod uses.
package net.minecraft.world.level.block;

/**
 * No INVISIBLE constant, unlike the game's enum.
 */
public enum RenderShape {
    ENTITYBLOCK_ANIMATED,
    MODEL
}
