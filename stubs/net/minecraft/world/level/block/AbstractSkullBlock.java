// Stand-in for Minecraft 1.20.1: not the real AbstractSkullBlock; declares only what the mod uses.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public abstract class AbstractSkullBlock extends BaseEntityBlock {

    protected AbstractSkullBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
