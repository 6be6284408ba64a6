// Stand-in for Minecraft 1.20.1: not the real SetItemCountFunction; declares only what the mod uses.
package net.minecraft.world.level.storage.loot.functions;

import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.providers.number.NumberProvider;

public class SetItemCountFunction implements LootItemFunction {
    private final NumberProvider count;

    SetItemCountFunction(NumberProvider count) {
        this.count = count;
    }

    /** setCount */
    public static LootItemFunction.Builder m_165412_(NumberProvider count) {
        return () -> new SetItemCountFunction(count);
    }

    @Override
    public ItemStack apply(ItemStack stack, RandomSource random) {
        // Always replaces the count; vanilla can also add to it.
        stack.m_41764_(count.m_142683_(random));
        return stack;
    }
}
