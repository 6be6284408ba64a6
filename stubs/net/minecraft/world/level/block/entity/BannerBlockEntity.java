// Stand-in for Minecraft 1.20.1: not the real BannerBlockEntity; declares only what the mod uses.
package net.minecraft.world.level.block.entity;

public class BannerBlockEntity extends BlockEntity {
}
