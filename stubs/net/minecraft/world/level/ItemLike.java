// Stand-in for Minecraft 1.20.1: not the real ItemLike; declares only what the mod uses.
package net.minecraft.world.level;

import net.minecraft.world.item.Item;

public interface ItemLike {
    /** asItem */
    Item m_5456_();
}
