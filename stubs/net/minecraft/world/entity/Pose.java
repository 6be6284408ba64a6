// Stand-in for Minecraft 1.20.1: not the real Pose; declares only what the mod uses.
package net.minecraft.world.entity;

/**
 * Game ordinals differ.
 */
public enum Pose {
    SLEEPING,
    STANDING,
    CROUCHING,
    SWIMMING,
    DYING
}
