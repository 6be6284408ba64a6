// Stand-in for Minecraft 1.20.1: not the real LootTable; declares only what the mod uses.
package net.minecraft.world.level.storage.loot;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;

/** Pools rolled together; Forge lets mods add pools when a table loads. */
public class LootTable {
    private final List<LootPool> pools = new ArrayList<>();

    /** Forge: adds a pool to a loaded table. */
    public void addPool(LootPool pool) {
        // No duplicate-name or frozen check; Forge's addPool throws on both.
        pools.add(pool);
    }

    /** Forge: the pool of that name, or null. */
    public LootPool getPool(String name) {
        return pools.stream().filter(pool -> name.equals(pool.getName())).findFirst().orElse(null);
    }

    /** Rolls every pool. */
    public List<ItemStack> getRandomItems(RandomSource random) {
        List<ItemStack> items = new ArrayList<>();
        for (LootPool pool : pools) {
            pool.addRandomItems(items::add, random);
        }
        return items;
    }

    public List<LootPool> pools() {
        return pools;
    }
}
