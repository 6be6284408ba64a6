// Stand-in for Forge: not the real ForgeSpawnEggItem; declares only what the mod uses.
package net.minecraftforge.common;

import net.minecraft.world.item.SpawnEggItem;

public class ForgeSpawnEggItem extends SpawnEggItem {
}
