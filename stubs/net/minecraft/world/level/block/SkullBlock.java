// Stand-in for Minecraft 1.20.1: not the real SkullBlock; declares only what the mod uses.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockBehaviour;
public class SkullBlock extends AbstractSkullBlock {
    /** newBlockEntity: the stand-in keeps no block entity for this vanilla block */
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return null;
    }

    /**
     * Takes no skull type, unlike the game's constructor.
     */
    public SkullBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
