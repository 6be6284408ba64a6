// Stand-in for Minecraft 1.20.1: not the real CampfireBlock; declares only what the mod uses.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class CampfireBlock extends BaseEntityBlock {

    public CampfireBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
