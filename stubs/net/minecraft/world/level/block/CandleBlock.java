// Stand-in for Minecraft 1.20.1: not the real CandleBlock; declares only what the mod uses.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class CandleBlock extends Block {

    public CandleBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /** LIT */
    public static final net.minecraft.world.level.block.state.properties.BooleanProperty f_152791_ = net.minecraft.world.level.block.state.properties.BlockStateProperties.f_61443_;
}
