// Stand-in for Minecraft 1.20.1: not the real LeavesBlock; declares only what the mod uses.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class LeavesBlock extends Block {

    public LeavesBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
