// Stand-in for Minecraft 1.20.1: not the real LeavesBlock; declares only what the mod uses.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.BlockBehaviour;
public class LeavesBlock extends Block {
    /** PERSISTENT */
    public static final BooleanProperty f_54419_ = BooleanProperty.m_61465_("persistent");

    public LeavesBlock(BlockBehaviour.Properties properties) {
        super(properties);
        this.m_49959_(this.f_49792_.m_61090_().m_61124_(f_54419_, false));
    }

    /** createBlockStateDefinition: leaves are persistent or not */
    @Override
    protected void m_7926_(net.minecraft.world.level.block.state.StateDefinition.Builder<Block, net.minecraft.world.level.block.state.BlockState> builder) {
        // Unlike the game's leaves, no distance or waterlogged property.
        builder.m_61104_(f_54419_);
    }
}
