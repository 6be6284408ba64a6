// Stand-in for Minecraft 1.20.1: not the real TieredItem; declares only what the mod uses.
package net.minecraft.world.item;

public class TieredItem extends Item {
}
