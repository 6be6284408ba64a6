// Stand-in for Minecraft 1.20.1: not the real SoundSource; declares only what the mod uses.
package net.minecraft.sounds;

/**
 * Ordinals differ from Minecraft, whose first constant is MASTER.
 */
public enum SoundSource {
    BLOCKS,
    HOSTILE,
    NEUTRAL,
    PLAYERS,
    /** the master category, for sounds not placed in the world */
    MASTER
}
