// Stand-in for Minecraft 1.20.1: not the real FlowerBlock; declares only what the mod uses.
package net.minecraft.world.level.block;

public class FlowerBlock extends Block {
}
