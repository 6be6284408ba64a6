// Stand-in for Minecraft 1.20.1: not the real BlockEntity; declares only what the mod uses.
package net.minecraft.world.level.block.entity;

public abstract class BlockEntity {
}
