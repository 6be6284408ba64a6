// Stand-in for Minecraft 1.20.1: not the real EntityDimensions; declares only what the mod uses.
package net.minecraft.world.entity;

public class EntityDimensions {
}
