// Stand-in for Minecraft 1.20.1: not the real LootTable; declares only what the mod uses.
package net.minecraft.world.level.storage.loot;

import java.util.ArrayList;
import java.util.List;

/** A loot table: the pools rolled when it is used. */
public class LootTable {
    private final List<LootPool> pools = new ArrayList<>();

    /** Forge: adds a pool to a loaded table. */
    public void addPool(LootPool pool) {
        pools.add(pool);
    }

    public List<LootPool> pools() {
        return pools;
    }
}
