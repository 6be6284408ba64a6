// Stand-in for Minecraft 1.20.1: not the real CropBlock; declares only what the mod uses.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class CropBlock extends Block implements BonemealableBlock {

    public CropBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
