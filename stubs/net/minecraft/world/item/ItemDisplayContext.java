// Stand-in for Minecraft 1.20.1: not the real ItemDisplayContext; declares only what the mod uses.
package net.minecraft.world.item;

/**
 * Lacks Minecraft's HEAD and GROUND, so ordinals differ.
 */
public enum ItemDisplayContext {
    NONE,
    THIRD_PERSON_LEFT_HAND,
    THIRD_PERSON_RIGHT_HAND,
    FIRST_PERSON_LEFT_HAND,
    FIRST_PERSON_RIGHT_HAND,
    GUI,
    FIXED
}
