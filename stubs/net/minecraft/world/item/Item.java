// Stand-in for Minecraft 1.20.1: not the real Item; declares only what the mod uses.
package net.minecraft.world.item;

import net.minecraft.world.level.ItemLike;

public class Item implements ItemLike {
    public static class Properties {
    }
}
