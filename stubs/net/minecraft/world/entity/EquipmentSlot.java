// Stand-in for Minecraft 1.20.1: not the real EquipmentSlot; declares only what the mod uses.
package net.minecraft.world.entity;

public enum EquipmentSlot {
    MAINHAND,
    OFFHAND,
    FEET,
    LEGS,
    CHEST,
    HEAD
}
