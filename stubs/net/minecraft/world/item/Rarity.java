// Stand-in for Minecraft 1.20.1: not the real Rarity; declares only what the mod uses.
package net.minecraft.world.item;

public enum Rarity {
    UNCOMMON,
    RARE,
    EPIC,
    /**
     * COMMON comes last here; Minecraft declares it first.
     */
    COMMON
}
