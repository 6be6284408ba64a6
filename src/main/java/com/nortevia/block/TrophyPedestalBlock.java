/*
 * An altar block whose TrophyPedestalBlockEntity holds one stored item with a count of 1. A
 * main-hand use on the server with something in hand returns any earlier item to the player and
 * stores one copy of the held item. With an empty hand, the stored item is taken back. After each
 * change, sync sends the unchanged state to clients. Replacing the block with a different block
 * spills the stored item into the world.
 */
package com.nortevia.block;

import com.nortevia.block.entity.TrophyPedestalBlockEntity;
import com.nortevia.ritual.RelicTier;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

public class TrophyPedestalBlock extends DirectionalGeoBlock {
    /**
     * The box is full width on x, 14 deep on z (1 to 15) and full height. It is handed to the
     * DirectionalGeoBlock constructor rather than returned here.
     */
    private static final VoxelShape SHAPE = Block.m_49796_(0, 0, 1, 16, 16, 15);

    public TrophyPedestalBlock(BlockBehaviour.Properties properties) {
        super(properties, SHAPE);
    }

    @Override
    @Nullable
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new TrophyPedestalBlockEntity(pos, state);
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
                                 InteractionHand hand, BlockHitResult hit) {
        // Only the main hand acts; the off hand gets PASS.
        if (hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;

        BlockEntity be = level.m_7702_(pos);
        if (!(be instanceof TrophyPedestalBlockEntity altar)) return InteractionResult.PASS;

        ItemStack held = player.m_21120_(hand);
        // The m_5776_ side returns SUCCESS without touching the altar, so every change below
        // happens on the other side.
        if (level.m_5776_()) return InteractionResult.SUCCESS;

        if (!held.m_41619_()) {
            // Any item already on the altar goes back to the player before the new one is stored.
            if (altar.hasStoredItem()) {
                giveOrDrop(player, altar.removeStoredItem());
            }

            // Only a one-item copy is stored. For example, holding 16 items stores 1 and leaves 15
            // in hand.
            ItemStack stored = held.m_41777_();
            stored.m_41764_(1);
            if (!altar.setStoredItem(stored)) {
                return InteractionResult.PASS;
            }

            // The held stack shrinks by one only when player.m_150110_().f_35937_ is false.
            if (!player.m_150110_().f_35937_) {
                held.m_41774_(1);
            }

            sync(level, pos, state);
            player.m_5661_(
                    Component.m_237113_("Placed " + stored.m_41786_().getString() + " on the Trophy Altar.")
                            .m_130940_(altar.getRelicTier().map(RelicTier::getColor).orElse(ChatFormatting.LIGHT_PURPLE)),
                    true);
            return InteractionResult.CONSUME;
        }

        if (altar.hasStoredItem()) {
            ItemStack removed = altar.removeStoredItem();
            giveOrDrop(player, removed);
            sync(level, pos, state);
            player.m_5661_(
                    Component.m_237113_("Removed " + removed.m_41786_().getString() + " from the Trophy Altar.")
                            .m_130940_(ChatFormatting.YELLOW),
                    true);
        } else {
            player.m_5661_(Component.m_237113_("The Trophy Altar is empty.").m_130940_(ChatFormatting.GRAY), true);
        }
        return InteractionResult.CONSUME;
    }

    @Override
    public void m_6810_(BlockState oldState, Level level, BlockPos pos, BlockState newState, boolean moved) {
        // The item drops only when the block type changes, at the block centre 0.8 up from the
        // base.
        if (oldState.m_60734_() != newState.m_60734_()) {
            BlockEntity be = level.m_7702_(pos);
            if (be instanceof TrophyPedestalBlockEntity altar && altar.hasStoredItem()) {
                ItemStack stored = altar.removeStoredItem();
                Containers.m_18992_(level, pos.m_123341_() + 0.5D, pos.m_123342_() + 0.8D, pos.m_123343_() + 0.5D, stored);
            }
        }
        super.m_6810_(oldState, level, pos, newState, moved);
    }

    /**
     * Empty stacks are skipped. If m_36054_ does not accept the stack, it is dropped through
     * m_36176_ instead.
     */
    private static void giveOrDrop(Player player, ItemStack stack) {
        if (stack.m_41619_()) return;
        if (!player.m_150109_().m_36054_(stack)) {
            player.m_36176_(stack, false);
        }
    }

    /**
     * The update passes the same state as both old and new, and runs only on a ServerLevel.
     */
    private static void sync(Level level, BlockPos pos, BlockState state) {
        if (level instanceof ServerLevel serverLevel) {
            serverLevel.m_7260_(pos, state, state, 3);
        }
    }
}
