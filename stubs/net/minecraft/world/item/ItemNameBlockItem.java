// Stand-in for Minecraft 1.20.1: not the real ItemNameBlockItem; declares only what the mod uses.
package net.minecraft.world.item;

import net.minecraft.world.level.block.Block;

/**
 * Does not override the description id, as Minecraft's class does.
 */
public class ItemNameBlockItem extends BlockItem {

    public ItemNameBlockItem(Block block, Item.Properties properties) {
        super(block, properties);
    }
}
