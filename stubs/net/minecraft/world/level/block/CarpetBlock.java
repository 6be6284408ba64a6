// Stand-in for Minecraft 1.20.1: not the real CarpetBlock; declares only what the mod uses.
package net.minecraft.world.level.block;

public class CarpetBlock extends Block {
}
