// Stand-in for Minecraft 1.20.1: not the real LootPool; declares only what the mod uses.
package net.minecraft.world.level.storage.loot;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.entries.LootPoolEntryContainer;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.minecraft.world.level.storage.loot.providers.number.ConstantValue;
import net.minecraft.world.level.storage.loot.providers.number.NumberProvider;

/** A named pool: when its conditions hold, it rolls its entries a number of times. */
public class LootPool {
    private final String name;
    private final NumberProvider rolls;
    private final List<LootItemCondition> conditions;
    private final List<LootPoolEntryContainer> entries;

    LootPool(String name, NumberProvider rolls, List<LootItemCondition> conditions, List<LootPoolEntryContainer> entries) {
        this.name = name;
        this.rolls = rolls;
        this.conditions = List.copyOf(conditions);
        this.entries = List.copyOf(entries);
    }

    /** lootPool */
    public static Builder m_79043_() {
        return new Builder();
    }

    /** Forge: the pool's name. */
    public String getName() {
        return name;
    }

    /** Gives the stacks of one roll of this pool. */
    public void addRandomItems(Consumer<ItemStack> output, RandomSource random) {
        // Conditions here see only the random source. Vanilla tests them against the full loot
        // context, and also applies pool-level functions, which this stub lacks.
        for (LootItemCondition condition : conditions) {
            if (!condition.test(random)) {
                return;
            }
        }
        int total = entries.stream().mapToInt(LootPoolEntryContainer::weight).sum();
        if (total <= 0) {
            return;
        }
        // Only the base roll count is used. Vanilla also adds luck-scaled bonus rolls, which this
        // stub lacks.
        int times = rolls.m_142683_(random);
        for (int i = 0; i < times; i++) {
            int pick = random.m_188503_(total);
            for (LootPoolEntryContainer entry : entries) {
                pick -= entry.weight();
                if (pick < 0) {
                    entry.createItemStack(output, random);
                    break;
                }
            }
        }
    }

    public static class Builder {
        private String name;
        private NumberProvider rolls = ConstantValue.m_165692_(1.0F);
        private final List<LootItemCondition> conditions = new ArrayList<>();
        private final List<LootPoolEntryContainer> entries = new ArrayList<>();

        /** Forge: names the pool. */
        public Builder name(String name) {
            this.name = name;
            return this;
        }

        /** setRolls */
        public Builder m_165133_(NumberProvider rolls) {
            this.rolls = rolls;
            return this;
        }

        /** when */
        public Builder m_79080_(LootItemCondition.Builder condition) {
            conditions.add(condition.m_6409_());
            return this;
        }

        /** add */
        public Builder m_79076_(LootPoolEntryContainer.Builder<?> entry) {
            entries.add(entry.m_7512_());
            return this;
        }

        /** build */
        public LootPool m_79082_() {
            return new LootPool(name, rolls, conditions, entries);
        }
    }
}
