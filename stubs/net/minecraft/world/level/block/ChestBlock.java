// Stand-in for Minecraft 1.20.1: not the real ChestBlock; declares only what the mod uses.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class ChestBlock extends BaseEntityBlock {

    public ChestBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
