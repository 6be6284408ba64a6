// Stand-in for Minecraft 1.20.1: not the real EntityBlock; declares only what the mod uses.
package net.minecraft.world.level.block;

public interface EntityBlock {
}
