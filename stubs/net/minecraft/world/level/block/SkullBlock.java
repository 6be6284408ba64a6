// Stand-in for Minecraft 1.20.1: not the real SkullBlock; declares only what the mod uses.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class SkullBlock extends AbstractSkullBlock {

    public SkullBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
