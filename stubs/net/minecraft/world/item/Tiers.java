// Stand-in for Minecraft 1.20.1: not the real Tiers; declares only what the mod uses.
package net.minecraft.world.item;

public enum Tiers implements Tier {
    WOOD,
    STONE,
    IRON,
    DIAMOND,
    GOLD,
    NETHERITE
}
