// Stand-in for Minecraft 1.20.1: not the real LootItemCondition; declares only what the mod uses.
package net.minecraft.world.level.storage.loot.predicates;

import net.minecraft.util.RandomSource;

/** Whether a loot pool or entry applies to this roll. */
public interface LootItemCondition {
    boolean test(RandomSource random);

    interface Builder {
        /** build */
        LootItemCondition m_6409_();
    }
}
