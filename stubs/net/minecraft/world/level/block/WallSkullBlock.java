// Stand-in for Minecraft 1.20.1: not the real WallSkullBlock; declares only what the mod uses.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class WallSkullBlock extends AbstractSkullBlock {

    public WallSkullBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
