/*
 * Implements a low tray that keeps one offering item in its block entity and breaks easily
 * underfoot. With the main hand, an empty hand takes the stored item back and a held item places a
 * single copy, showing the offering's tier and instability modifier on the action bar. A living
 * entity stepping on the tray outside a treasure room drops the offering, plays a sound and
 * removes the tray. Breaking, trampling and replacement each route the stored item through
 * dropStoredOffering.
 */
package com.nortevia.block;

import com.nortevia.block.entity.OfferingTrayBlockEntity;
import com.nortevia.ritual.OfferingTier;
import com.nortevia.worldgen.DungeonAreaTracker;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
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

public class OfferingTrayBlock extends IModeGeoBlock {
    /**
     * A 12x12 footprint centered in the block, 4 pixels high.
     */
    private static final VoxelShape SHAPE = Block.m_49796_(2.0D, 0.0D, 2.0D, 14.0D, 4.0D, 14.0D);

    public OfferingTrayBlock(BlockBehaviour.Properties properties) {
        super(properties, SHAPE);
    }

    @Override
    @Nullable
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new OfferingTrayBlockEntity(pos, state);
    }

    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // Off-hand calls are ignored, so one click cannot act twice.
        if (hand != InteractionHand.MAIN_HAND) {
            return InteractionResult.PASS;
        }

        BlockEntity blockEntity = level.m_7702_(pos);
        if (!(blockEntity instanceof OfferingTrayBlockEntity tray)) {
            return InteractionResult.PASS;
        }

        ItemStack heldItem = player.m_21120_(hand);
        // The client reports success at once so the hand swings; all tray changes happen on the
        // server.
        if (level.m_5776_()) {
            return InteractionResult.SUCCESS;
        }

        if (!tray.hasStoredItem() && !heldItem.m_41619_()) {
            // The copy is cut to one item, so the tray holds exactly one while the held stack
            // loses one. Players with instabuild keep theirs.
            ItemStack stored = heldItem.m_41777_();
            stored.m_41764_(1);
            tray.setStoredItem(stored);
            if (!player.m_150110_().f_35937_) {
                heldItem.m_41774_(1);
            }
            // Resends the block so clients can see the new tray contents.
            sync(level, pos, state);
            // The tier is read after storing, so it describes the item just placed.
            OfferingTier tier = tray.getOfferingTier();
            // The true argument shows the message on the action bar instead of in chat.
            player.m_5661_(Component.m_237113_("Offering placed: " + stored.m_41786_().getString()
                            + " | Tier: " + tier.getDisplayName()
                            + " | Instability: " + formatInstabilityModifier(tray.getOfferingInstabilityModifier()))
                    .m_130940_(tier.getColor()), true);
            return InteractionResult.CONSUME;
        }

        if (tray.hasStoredItem() && heldItem.m_41619_()) {
            ItemStack removed = tray.removeStoredItem();
            // If the inventory can't take the item, it is dropped from the player instead.
            if (!player.m_150109_().m_36054_(removed)) {
                player.m_36176_(removed, false);
            }
            sync(level, pos, state);
            player.m_5661_(Component.m_237113_("Offering removed.").m_130940_(ChatFormatting.GRAY), true);
            return InteractionResult.CONSUME;
        }

        // Reached when the tray is full and the hand is not empty, or when both are empty.
        return InteractionResult.PASS;
    }

    @Override
    public void m_141947_(Level level, BlockPos pos, BlockState state, Entity entity) {
        // Outside treasure rooms a tray breaks when a living entity steps on it.
        if (!level.m_5776_() && entity instanceof LivingEntity) {
            // Inside a treasure room the tray survives being stepped on and keeps its offering.
            if (level instanceof ServerLevel serverLevel
                    && DungeonAreaTracker.isInsideTreasureRoom(serverLevel, pos)) {
                super.m_141947_(level, pos, state, entity);
                return;
            }
            dropStoredOffering(level, pos);
            level.m_5594_(null, pos, SoundEvents.f_11983_, SoundSource.BLOCKS, 0.8F, 1.25F);
            // Removing the block triggers m_6810_, but the offering was already dropped, so it is
            // not dropped again.
            level.m_7471_(pos, false);
        }
        super.m_141947_(level, pos, state, entity);
    }

    @Override
    public void m_5707_(Level level, BlockPos pos, BlockState state, Player player) {
        if (!level.m_5776_()) {
            dropStoredOffering(level, pos);
            // The tray item itself drops only for a player without instabuild and with an empty
            // main hand; otherwise only the offering drops.
            if (!player.m_150110_().f_35937_ && player.m_21205_().m_41619_()) {
                m_49840_(level, pos, new ItemStack(this));
            }
        }
        super.m_5707_(level, pos, state, player);
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Only a change of block counts, so plain state updates keep the stored item.
        if (state.m_60734_() != newState.m_60734_() && !level.m_5776_()) {
            dropStoredOffering(level, pos);
        }
        super.m_6810_(state, level, pos, newState, movedByPiston);
    }

    private static void dropStoredOffering(Level level, BlockPos pos) {
        BlockEntity blockEntity = level.m_7702_(pos);
        // Drops nothing unless hasStoredItem reports an item.
        if (blockEntity instanceof OfferingTrayBlockEntity tray && tray.hasStoredItem()) {
            ItemStack stored = tray.removeStoredItem();
            m_49840_(level, pos, stored);
        }
    }

    private void sync(Level level, BlockPos pos, BlockState state) {
        if (level instanceof ServerLevel serverLevel) {
            // Passing the same state as old and new with flag 3 asks the server to resend this
            // position to clients.
            serverLevel.m_7260_(pos, state, state, 3);
        }
    }

    private static String formatInstabilityModifier(int modifier) {
        // For example, 5 becomes "+5%", 0 becomes "0%" and -3 becomes "-3%".
        return (modifier > 0 ? "+" : "") + modifier + "%";
    }
}
