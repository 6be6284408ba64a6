// Stand-in for Forge: not the real SlotItemHandler; declares only what the mod uses.
package net.minecraftforge.items;

import net.minecraft.world.inventory.Slot;

public class SlotItemHandler extends Slot {
}
