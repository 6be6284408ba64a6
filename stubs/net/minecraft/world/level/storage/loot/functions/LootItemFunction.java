// Stand-in for Minecraft 1.20.1: not the real LootItemFunction; declares only what the mod uses.
package net.minecraft.world.level.storage.loot.functions;

import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;

/** A change a loot entry makes to the stack it gives. */
public interface LootItemFunction {
    ItemStack apply(ItemStack stack, RandomSource random);

    interface Builder {
        /** build */
        LootItemFunction m_7453_();
    }
}
