// Stand-in for Minecraft 1.20.1: not the real MobCategory; declares only what the mod uses.
package net.minecraft.world.entity;

/**
 * Game has more.
 */
public enum MobCategory {
    MONSTER,
    CREATURE,
    MISC
}
