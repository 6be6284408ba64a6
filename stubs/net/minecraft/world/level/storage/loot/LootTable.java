// Stand-in for Minecraft 1.20.1: not the real LootTable; declares only what the mod uses.
package net.minecraft.world.level.storage.loot;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;

/** Pools rolled together; Forge lets mods add pools when a table loads. */
public class LootTable {
    private final List<LootPool> pools = new ArrayList<>();

    /** Forge: adds a pool; a second pool of the same name is refused. */
    public void addPool(LootPool pool) {
        for (LootPool existing : pools) {
            if (existing.getName() != null && existing.getName().equals(pool.getName())) {
                throw new RuntimeException("Attempted to add a duplicate pool to loot table: " + pool.getName());
            }
        }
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
}
