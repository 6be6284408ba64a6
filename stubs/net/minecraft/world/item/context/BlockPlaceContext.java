// Stand-in for Minecraft 1.20.1: not the real BlockPlaceContext; declares only what the mod uses.
package net.minecraft.world.item.context;

public class BlockPlaceContext extends UseOnContext {
}
