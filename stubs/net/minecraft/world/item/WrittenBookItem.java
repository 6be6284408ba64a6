// Stand-in for Minecraft 1.20.1: not the real WrittenBookItem; declares only what the mod uses.
package net.minecraft.world.item;

public class WrittenBookItem extends Item {

    public WrittenBookItem(Item.Properties properties) {
        super(properties);
    }
}
