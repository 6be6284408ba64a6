// Stand-in for Minecraft 1.20.1: not the real LightBlock; declares only what the mod uses.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

public class LightBlock extends Block {
    /** LEVEL */
    public static final IntegerProperty f_153657_ = IntegerProperty.m_61631_("level", 0, 15);

    public LightBlock(BlockBehaviour.Properties properties) {
        super(properties);
        this.m_49959_(this.f_49792_.m_61090_().m_61124_(f_153657_, 15));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // Unlike the game's light block, this state has no waterlogged property.
        builder.m_61104_(f_153657_);
    }
}
