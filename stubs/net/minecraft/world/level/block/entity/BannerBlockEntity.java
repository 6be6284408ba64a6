// Stand-in for Minecraft 1.20.1: not the real BannerBlockEntity; declares only what the mod uses.
package net.minecraft.world.level.block.entity;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.core.BlockPos;

public class BannerBlockEntity extends BlockEntity {

    public BannerBlockEntity(BlockPos pos, BlockState state) {
        // Null type; the game's uses the banner type.
        super(null, pos, state);
    }
}
