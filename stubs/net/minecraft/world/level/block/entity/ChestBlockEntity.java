// Stand-in for Minecraft 1.20.1: not the real ChestBlockEntity; declares only what the mod uses.
package net.minecraft.world.level.block.entity;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.core.BlockPos;

public class ChestBlockEntity extends BlockEntity {

    public ChestBlockEntity(BlockPos pos, BlockState state) {
        super(null, pos, state);
    }
}
