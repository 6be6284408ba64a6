// Stand-in for Minecraft 1.20.1: not the real EntityTypeTest; declares only what the mod uses.
package net.minecraft.world.level.entity;

public interface EntityTypeTest<B, T extends B> {
}
