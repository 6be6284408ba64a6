// Stand-in for Minecraft 1.20.1: not the real LootPoolEntryContainer; declares only what the mod uses.
package net.minecraft.world.level.storage.loot.entries;

import java.util.function.Consumer;

import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;

/** One entry of a pool; a chosen entry gives its stacks. */
public abstract class LootPoolEntryContainer {
    /** The entry's weight among its pool's entries. */
    public int weight() {
        // Fixed; Minecraft entries set their own weight.
        return 1;
    }

    /** Gives the entry's stacks. */
    public abstract void createItemStack(Consumer<ItemStack> output, RandomSource random);

    public abstract static class Builder<T extends Builder<T>> {
        /** build */
        public abstract LootPoolEntryContainer m_7512_();
    }
}
