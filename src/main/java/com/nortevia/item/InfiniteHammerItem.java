/*
 * Tracks a hammer's charges, called stages, in the stack's tag: up to six, spent one at a time by
 * consumeStage. Each spend also raises a stored use count and, on the server, starts a
 * regeneration timer. tickRegeneration runs on every inventory tick and brings back one stage each
 * time the timer ends, then restarts the timer until the hammer is full. Tag values are set lazily
 * and only once by initialize, while createFullStack builds an already set-up stack.
 * nextRepairPercent turns the stack's seed and use count into a repeatable roll from 15 to 30.
 */
package com.nortevia.item;

import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public final class InfiniteHammerItem extends Item {
    public static final int MAX_STAGES = 6;
    public static final int MIN_REPAIR_PERCENT = 15;
    public static final int MAX_REPAIR_PERCENT = 30;

    /**
     * Tag keys under which stack data is saved. Renaming one makes existing stacks read that value
     * as missing.
     */
    private static final String TAG_INITIALIZED = "iModeInfiniteHammerInitialized";
    private static final String TAG_STAGES = "iModeInfiniteHammerStages";
    private static final String TAG_REGEN_TICKS = "iModeInfiniteHammerRegenTicks";
    private static final String TAG_NEXT_REGEN = "iModeInfiniteHammerNextRegen";
    private static final String TAG_RANDOM_SEED = "iModeInfiniteHammerRandomSeed";
    private static final String TAG_REPAIR_USES = "iModeInfiniteHammerRepairUses";

    public InfiniteHammerItem(final Item.Properties properties) {
        super(properties);
    }

    public static ItemStack createFullStack(final Item item) {
        final ItemStack stack = new ItemStack(item);
        final CompoundTag tag = stack.m_41784_();
        tag.m_128379_(TAG_INITIALIZED, true);
        tag.m_128405_(TAG_STAGES, MAX_STAGES);
        // Stacks built here always use the shortest regeneration time, 300 ticks, instead of a
        // random one.
        tag.m_128405_(TAG_REGEN_TICKS, 300);
        tag.m_128356_(TAG_RANDOM_SEED, ThreadLocalRandom.current().nextLong());
        tag.m_128356_(TAG_REPAIR_USES, 0L);
        // No timer is stored while the hammer is full. tickRegeneration starts a timer only after
        // a stage is missing.
        tag.m_128473_(TAG_NEXT_REGEN);
        return stack;
    }

    public static void initialize(final ItemStack stack, final Level level) {
        final CompoundTag tag = stack.m_41784_();
        // Running this again does nothing, so a stack's stored seed and regeneration time are set
        // only once.
        if (tag.m_128471_(TAG_INITIALIZED)) {
            return;
        }
        tag.m_128379_(TAG_INITIALIZED, true);
        tag.m_128405_(TAG_STAGES, MAX_STAGES);
        // The bound of 16 gives 0 to 15, so a stack regenerates every 15 to 30 seconds. A roll of
        // 7 gives 22 seconds, which is 440 ticks.
        int seconds = 15 + level.f_46441_.m_188503_(16);
        tag.m_128405_(TAG_REGEN_TICKS, seconds(seconds));
        tag.m_128356_(TAG_RANDOM_SEED, level.f_46441_.m_188505_());
        tag.m_128356_(TAG_REPAIR_USES, 0L);
        tag.m_128473_(TAG_NEXT_REGEN);
    }

    public static int stages(final ItemStack stack) {
        // A stack that has not been initialized reads as full, so its tooltip shows 6/6 before it
        // first ticks.
        if (!stack.m_41782_() || !stack.m_41783_().m_128471_(TAG_INITIALIZED)) {
            return MAX_STAGES;
        }
        return Mth.m_14045_(stack.m_41783_().m_128451_(TAG_STAGES), 0, MAX_STAGES);
    }

    public static int regenTicks(final ItemStack stack) {
        if (!stack.m_41782_()) {
            return 600;
        }
        // A stack with no tag falls back to 600 ticks. A tag without the key reads 0, which the
        // clamp raises to 300.
        return Mth.m_14045_(stack.m_41783_().m_128451_(TAG_REGEN_TICKS), 300, 600);
    }

    // Deterministic roll from the stack's seed and its repair count (splitmix64 style mixing).
    public static int nextRepairPercent(final ItemStack stack) {
        final CompoundTag tag = stack.m_41784_();
        // Adding one to the use count changes the roll after each spent stage while keeping it
        // repeatable for the same seed and count.
        long mix = tag.m_128454_(TAG_RANDOM_SEED) + 0x9E3779B97F4A7C15L * (tag.m_128454_(TAG_REPAIR_USES) + 1L);
        mix = (mix ^ mix >>> 30) * 0xBF58476D1CE4E5B9L;
        mix = (mix ^ mix >>> 27) * 0x94D049BB133111EBL;
        mix ^= mix >>> 31;
        // floorMod keeps the result in 0 to 15 even when the truncated int is negative, so the
        // percent always falls between 15 and 30.
        return MIN_REPAIR_PERCENT + Math.floorMod((int) mix, MAX_REPAIR_PERCENT - MIN_REPAIR_PERCENT + 1);
    }

    public static void consumeStage(final ItemStack stack, final Level level) {
        initialize(stack, level);
        final int current = stages(stack);
        // An empty hammer is left unchanged. No use is counted and no timer is reset.
        if (current <= 0) {
            return;
        }
        final CompoundTag tag = stack.m_41784_();
        tag.m_128405_(TAG_STAGES, current - 1);
        tag.m_128356_(TAG_REPAIR_USES, tag.m_128454_(TAG_REPAIR_USES) + 1L);
        // Only the server sets the timer. Every spend moves the next regeneration to a full
        // interval after this moment. At game time 1000 with 440 ticks, it becomes 1440.
        if (!level.m_5776_()) {
            tag.m_128356_(TAG_NEXT_REGEN, level.m_46467_() + regenTicks(stack));
        }
    }

    public static boolean tickRegeneration(final ItemStack stack, final Level level) {
        // Regeneration is driven only on the server. Client copies return false without touching
        // the tag.
        if (level.m_5776_()) {
            return false;
        }
        initialize(stack, level);
        final int current = stages(stack);
        final CompoundTag tag = stack.m_41784_();
        if (current >= MAX_STAGES) {
            tag.m_128473_(TAG_NEXT_REGEN);
            return false;
        }

        final long now = level.m_46467_();
        final long next = tag.m_128454_(TAG_NEXT_REGEN);
        // A missing timer reads as 0, which starts the interval here. No stage comes back on the
        // tick that starts the timer.
        if (next <= 0L) {
            tag.m_128356_(TAG_NEXT_REGEN, now + regenTicks(stack));
            return false;
        }
        if (now < next) {
            return false;
        }

        // Only one stage comes back per ended timer, even if the deadline passed long ago.
        final int restored = Math.min(MAX_STAGES, current + 1);
        tag.m_128405_(TAG_STAGES, restored);
        if (restored >= MAX_STAGES) {
            tag.m_128473_(TAG_NEXT_REGEN);
        } else {
            tag.m_128356_(TAG_NEXT_REGEN, now + regenTicks(stack));
        }
        return restored != current;
    }

    @Override
    public void m_6883_(final ItemStack stack, final Level level, final Entity entity, final int slot, final boolean selected) {
        super.m_6883_(stack, level, entity, slot, selected);
        // Runs for each tick the stack sits in an entity's inventory, which is what drives
        // regeneration.
        tickRegeneration(stack, level);
    }

    @Override
    public boolean shouldCauseReequipAnimation(final ItemStack oldStack, final ItemStack newStack, final boolean slotChanged) {
        // Changes only to the tag, such as stage or timer updates, do not replay the equip
        // animation. Only a slot change or a different item does.
        if (slotChanged) {
            return true;
        }
        return oldStack.m_41720_() != newStack.m_41720_();
    }

    @Override
    public boolean shouldCauseBlockBreakReset(final ItemStack oldStack, final ItemStack newStack) {
        // For the same reason, tag updates during mining keep the current block-breaking progress.
        return oldStack.m_41720_() != newStack.m_41720_();
    }

    @Override
    public void m_7373_(final ItemStack stack, final @Nullable Level level, final List<Component> tooltip, final TooltipFlag flag) {
        // The stage line turns darker once no stages are left.
        tooltip.add(Component.m_237110_("tooltip.imode.infinite_hammer.stages", stages(stack), MAX_STAGES)
                .m_130940_(stages(stack) > 0 ? ChatFormatting.GRAY : ChatFormatting.DARK_GRAY));
        tooltip.add(Component.m_237110_("tooltip.imode.infinite_hammer.repair", MIN_REPAIR_PERCENT, MAX_REPAIR_PERCENT)
                .m_130940_(ChatFormatting.AQUA));
        tooltip.add(Component.m_237115_("tooltip.imode.infinite_hammer.cost").m_130940_(ChatFormatting.GREEN));
        // Integer division turns ticks into whole seconds, so 440 ticks shows as 22.
        tooltip.add(Component.m_237110_("tooltip.imode.infinite_hammer.regen", regenTicks(stack) / 20)
                .m_130940_(ChatFormatting.DARK_PURPLE));
    }

    private static int seconds(final int seconds) {
        return seconds * 20;
    }
}
