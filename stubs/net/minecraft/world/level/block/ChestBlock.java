// Stand-in for Minecraft 1.20.1: not the real ChestBlock; declares only what the mod uses.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockBehaviour;
public class ChestBlock extends BaseEntityBlock {
    /** newBlockEntity: the stand-in keeps no block entity for this vanilla block */
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        // Null here, where the game creates a chest block entity.
        return null;
    }

    public ChestBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /** FACING */
    public static final net.minecraft.world.level.block.state.properties.DirectionProperty f_51478_ = net.minecraft.world.level.block.state.properties.BlockStateProperties.f_61374_;
}
