/*
 * A reusable food item that holds up to nine pieces, with all of its state stored in the stack's
 * tag. On its first server tick or use, each stack rolls its regeneration interval and hunger per
 * piece once. It then restores one piece per interval while it is short. Eating spends as many
 * pieces as it takes to fill the food bar and restarts the interval. The clamping readers pieces,
 * hungerPerPiece and regenTicks keep every caller, the tooltip included, inside the declared
 * ranges even when the tag is missing or holds out-of-range values.
 */
package com.nortevia.item;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;

public final class OccultHamItem extends Item {
    public static final int MAX_PIECES = 9;
    public static final int MIN_REGEN_SECONDS = 15;
    public static final int MAX_REGEN_SECONDS = 30;
    public static final int MIN_HUNGER_PER_PIECE = 1;
    public static final int MAX_HUNGER_PER_PIECE = 3;

    /**
     * TAG_NEXT_REGEN holds an absolute game time; if it is missing or zero, no regeneration is
     * scheduled.
     */
    private static final String TAG_INITIALIZED = "iModeOccultHamInitialized";
    private static final String TAG_PIECES = "iModeOccultHamPieces";
    private static final String TAG_REGEN_TICKS = "iModeOccultHamRegenTicks";
    private static final String TAG_HUNGER = "iModeOccultHamHungerPerPiece";
    private static final String TAG_NEXT_REGEN = "iModeOccultHamNextRegen";
    private static final String TAG_DEATHBOUND = "iModeOccultHamDeathbound";

    public OccultHamItem(Properties properties) {
        super(properties);
    }

    /**
     * Builds a ready stack with fixed best-case values, 15 seconds per piece and 3 hunger per
     * piece, instead of random ones; marking it initialized stops initialize from rerolling them
     * later.
     */
    public static ItemStack createFullStack(Item item) {
        ItemStack stack = new ItemStack(item);
        CompoundTag tag = stack.getOrCreateTag();
        tag.putBoolean(TAG_INITIALIZED, true);
        tag.putInt(TAG_PIECES, MAX_PIECES);
        tag.putInt(TAG_REGEN_TICKS, MIN_REGEN_SECONDS * 20);
        tag.putInt(TAG_HUNGER, MAX_HUNGER_PER_PIECE);
        tag.putBoolean(TAG_DEATHBOUND, true);
        tag.remove(TAG_NEXT_REGEN);
        return stack;
    }

    /**
     * Only the first call on a stack writes anything, so the rolls stay fixed for the stack's
     * life; tick, use and finish paths all call it, so a stack that has never been rolled gets
     * rolled on first touch.
     */
    private static void initialize(ItemStack stack, Level level) {
        CompoundTag tag = stack.getOrCreateTag();
        if (tag.getBoolean(TAG_INITIALIZED)) {
            return;
        }

        tag.putBoolean(TAG_INITIALIZED, true);
        tag.putInt(TAG_PIECES, MAX_PIECES);
        // nextInt(16) yields 0 to 15, so the interval is 15 to 30 seconds inclusive, stored as 300
        // to 600 ticks at 20 ticks per second.
        int regenSeconds = MIN_REGEN_SECONDS + level.random.nextInt(MAX_REGEN_SECONDS - MIN_REGEN_SECONDS + 1);
        tag.putInt(TAG_REGEN_TICKS, regenSeconds * 20);
        // nextInt(3) yields 0 to 2, so each piece restores 1 to 3 hunger.
        tag.putInt(TAG_HUNGER, MIN_HUNGER_PER_PIECE + level.random.nextInt((MAX_HUNGER_PER_PIECE - MIN_HUNGER_PER_PIECE + 1)));
        tag.putBoolean(TAG_DEATHBOUND, true);
        tag.remove(TAG_NEXT_REGEN);
    }

    /**
     * An uninitialized stack reads as full, which matches what initialize will write; otherwise
     * the stored count is clamped to 0..9.
     */
    public static int pieces(ItemStack stack) {
        if (!stack.hasTag() || !stack.getTag().getBoolean(TAG_INITIALIZED)) {
            return MAX_PIECES;
        }
        return Math.max(0, Math.min(MAX_PIECES, stack.getTag().getInt(TAG_PIECES)));
    }

    /**
     * A missing key reads as 0 and is clamped up to 1, as is any other stored value outside 1..3.
     */
    public static int hungerPerPiece(ItemStack stack) {
        if (!stack.hasTag()) {
            return MIN_HUNGER_PER_PIECE;
        }
        return Math.max(MIN_HUNGER_PER_PIECE, Math.min(MAX_HUNGER_PER_PIECE, stack.getTag().getInt(TAG_HUNGER)));
    }

    /**
     * Clamped to 300..600 ticks; a tagged stack that lacks the key reads 0 and becomes 300, while
     * an untagged stack gets 600.
     */
    public static int regenTicks(ItemStack stack) {
        if (!stack.hasTag()) {
            return MAX_REGEN_SECONDS * 20;
        }
        return Math.max(MIN_REGEN_SECONDS * 20, Math.min(MAX_REGEN_SECONDS * 20, stack.getTag().getInt(TAG_REGEN_TICKS)));
    }

    /**
     * Runs each tick while the stack sits in an entity's inventory; every write happens on the
     * server only.
     */
    @Override
    public void inventoryTick(ItemStack stack, Level level, Entity entity, int slotId, boolean selected) {
        super.inventoryTick(stack, level, entity, slotId, selected);
        if (level.isClientSide()) {
            return;
        }

        initialize(stack, level);
        int current = pieces(stack);
        CompoundTag tag = stack.getOrCreateTag();
        // A full stack drops any pending timer, so the next deficit starts a fresh interval.
        if (current >= MAX_PIECES) {
            tag.remove(TAG_NEXT_REGEN);
            return;
        }

        long now = level.getGameTime();
        long next = tag.getLong(TAG_NEXT_REGEN);
        // The first tick after a deficit only schedules and adds no piece. Example: 6 pieces at
        // 300 ticks each need three due times, about 900 ticks, to refill.
        if (next <= 0L) {
            tag.putLong(TAG_NEXT_REGEN, now + regenTicks(stack));
            return;
        }

        // At most one piece comes back per due time, even if several intervals passed while the
        // stack was not ticking.
        if (now >= next) {
            tag.putInt(TAG_PIECES, Math.min(MAX_PIECES, current + 1));
            if (current + 1 >= MAX_PIECES) {
                tag.remove(TAG_NEXT_REGEN);
            } else {
                tag.putLong(TAG_NEXT_REGEN, now + regenTicks(stack));
            }
        }
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        initialize(stack, level);
        // canEat(false) refuses when the food bar is full; the actual consumption happens in
        // finishUsingItem after the 32-tick use duration.
        if (pieces(stack) <= 0 || !player.canEat(false)) {
            return InteractionResultHolder.fail(stack);
        }

        player.startUsingItem(hand);
        return InteractionResultHolder.consume(stack);
    }

    @Override
    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) {
        // Non-players get nothing and the stack comes back unchanged, so no piece is spent.
        if (!(entity instanceof Player player)) {
            return stack;
        }

        initialize(stack, level);
        int available = pieces(stack);
        if (available <= 0) {
            return stack;
        }

        int hunger = hungerPerPiece(stack);
        // The deficit is measured against a full food bar of 20.
        int missing = Math.max(0, 20 - player.getFoodData().getFoodLevel());
        if (missing <= 0) {
            return stack;
        }

        // Ceiling division of the deficit by hunger per piece, at least one and capped by the
        // pieces left. Example: food level 13 gives missing 7; with 3 per piece, (7+2)/3 = 3
        // pieces, restoring 9.
        int consumed = Math.min(available, Math.max(1, (missing + hunger - 1) / hunger));
        int restored = consumed * hunger;
        // The saturation modifier stays at one sixth however many pieces were eaten.
        player.getFoodData().eat(restored, 1.0F / 6.0F);

        CompoundTag tag = stack.getOrCreateTag();
        tag.putInt(TAG_PIECES, available - consumed);
        // Eating restarts the interval on the server even if one was already running, so a piece
        // that was nearly due is pushed back by a full interval.
        if (!level.isClientSide() && level instanceof ServerLevel) {
            tag.putLong(TAG_NEXT_REGEN, level.getGameTime() + regenTicks(stack));
        }
        return stack;
    }

    @Override
    public int getUseDuration(ItemStack stack) {
        return 32;
    }

    @Override
    public UseAnim getUseAnimation(ItemStack stack) {
        return UseAnim.EAT;
    }

    /**
     * Returning false keeps the player from dropping the stack, the curse the tooltip describes.
     */
    @Override
    public boolean onDroppedByPlayer(ItemStack stack, Player player) {
        return false;
    }

    /**
     * Keeps the stack from being treated as depletable, so the tag's piece count is its only
     * measure of use.
     */
    @Override
    public boolean canBeDepleted() {
        return false;
    }

    /**
     * inventoryTick keeps rewriting the tag, so the equip animation replays only on a slot change
     * or a different item, never on tag updates alone.
     */
    @Override
    public boolean shouldCauseReequipAnimation(ItemStack oldStack, ItemStack newStack, boolean slotChanged) {
        if (slotChanged) {
            return true;
        }
        return oldStack.getItem() != newStack.getItem();
    }

    @Override
    public boolean shouldCauseBlockBreakReset(ItemStack oldStack, ItemStack newStack) {
        // Block breaking likewise resets only when the item itself changes.
        return oldStack.getItem() != newStack.getItem();
    }

    /**
     * Regeneration is shown in whole seconds; the two curse lines are literal text rather than
     * translation keys.
     */
    @Override
    public void appendHoverText(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.translatable("tooltip.imode.occult_ham.pieces", pieces(stack), MAX_PIECES)
                .withStyle(ChatFormatting.LIGHT_PURPLE));
        tooltip.add(Component.translatable("tooltip.imode.occult_ham.hunger", hungerPerPiece(stack))
                .withStyle(ChatFormatting.DARK_RED));
        tooltip.add(Component.translatable("tooltip.imode.occult_ham.regen", regenTicks(stack) / 20)
                .withStyle(ChatFormatting.DARK_PURPLE));
        tooltip.add(Component.literal("Deathbound Curse: cannot leave your inventory.")
                .withStyle(ChatFormatting.DARK_RED));
        tooltip.add(Component.literal("The curse breaks only when you die.")
                .withStyle(ChatFormatting.RED));
    }
}
