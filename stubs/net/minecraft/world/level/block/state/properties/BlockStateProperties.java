// Stand-in for Minecraft 1.20.1: not the real BlockStateProperties; declares only what the mod uses.
package net.minecraft.world.level.block.state.properties;

public class BlockStateProperties {
}
