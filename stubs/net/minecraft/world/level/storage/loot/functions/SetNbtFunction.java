// Stand-in for Minecraft 1.20.1: not the real SetNbtFunction; declares only what the mod uses.
package net.minecraft.world.level.storage.loot.functions;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;

public class SetNbtFunction implements LootItemFunction {
    private final CompoundTag tag;

    SetNbtFunction(CompoundTag tag) {
        this.tag = tag;
    }

    /** setTag: merges the tag into the stack's. */
    public static LootItemFunction.Builder m_81187_(CompoundTag tag) {
        return () -> new SetNbtFunction(tag);
    }

    @Override
    public ItemStack apply(ItemStack stack, RandomSource random) {
        stack.m_41784_().m_128391_(tag);
        return stack;
    }
}
