// Stand-in for Minecraft 1.20.1: not the real CampfireBlock; declares only what the mod uses.
package net.minecraft.world.level.block;

public class CampfireBlock extends BaseEntityBlock {
}
