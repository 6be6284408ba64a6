// Stand-in for Minecraft 1.20.1: not the real SpawnerBlockEntity; declares only what the mod uses.
package net.minecraft.world.level.block.entity;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.core.BlockPos;

public class SpawnerBlockEntity extends BlockEntity {

    public SpawnerBlockEntity(BlockPos pos, BlockState state) {
        super(null, pos, state);
    }
}
