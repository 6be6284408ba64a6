// Stand-in for Minecraft 1.20.1: not the real SaplingBlock; declares only what the mod uses.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class SaplingBlock extends Block {

    /**
     * No tree grower or stage property, unlike the game's sapling.
     */
    public SaplingBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
