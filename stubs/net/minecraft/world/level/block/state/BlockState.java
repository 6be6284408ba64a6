// Stand-in for Minecraft 1.20.1: not the real BlockState; declares only what the mod uses.
package net.minecraft.world.level.block.state;

public class BlockState extends BlockBehaviour.BlockStateBase {
}
