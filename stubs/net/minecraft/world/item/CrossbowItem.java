// Stand-in for Minecraft 1.20.1: not the real CrossbowItem; declares only what the mod uses.
package net.minecraft.world.item;

public class CrossbowItem extends Item {

    public CrossbowItem(Item.Properties properties) {
        super(properties);
    }
}
