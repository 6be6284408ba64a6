/*
 * Places a drying rack that takes fresh herbs in and hands dried herbs back through its block
 * entity. Use is blocked entirely while herbology is disabled; otherwise, when m_5776_ is false, a
 * fresh herb is inserted and anything else attempts an extraction, each with its own sound and
 * message. A ticker drives HerbDryingRackBlockEntity.serverTick on one side, and replacing the
 * block with another drops the rack's contents.
 */
package com.nortevia.block;

import com.nortevia.block.entity.HerbDryingRackBlockEntity;
import com.nortevia.config.IModeFeatures;
import com.nortevia.potioncraft.HerbProcessing;
import com.nortevia.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

public class HerbDryingRackBlock extends DirectionalGeoBlock {
    public static final Component TITLE = Component.m_237115_("block.imode.herb_drying_rack");
    /**
     * Full cube returned by both shape overrides below as well as passed to the superclass.
     */
    private static final VoxelShape SHAPE = Block.m_49796_(0.0, 0.0, 0.0, 16.0, 16.0, 16.0);

    public HerbDryingRackBlock(BlockBehaviour.Properties properties) {
        super(properties, SHAPE);
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos position, CollisionContext context) {
        return SHAPE;
    }

    @Override
    public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos position, CollisionContext context) {
        return SHAPE;
    }

    @Override
    @Nullable
    public BlockEntity m_142194_(BlockPos position, BlockState state) {
        return new HerbDryingRackBlockEntity(position, state);
    }

    @Override
    public InteractionResult m_6227_(
            BlockState state,
            Level level,
            BlockPos position,
            Player player,
            InteractionHand hand,
            BlockHitResult hit
    ) {
        // The flag is checked before any side test, so both sides return FAIL; only the side where
        // m_5776_ is false sends the message.
        if (!IModeFeatures.herbologyEnabled()) {
            if (!level.m_5776_()) {
                player.m_5661_(Component.m_237113_("Herbology is disabled in this world."), true);
            }

            return InteractionResult.FAIL;
        }

        BlockEntity blockEntity = level.m_7702_(position);

        // Without a rack entity nothing else runs, and the result depends only on m_5776_.
        if (!(blockEntity instanceof HerbDryingRackBlockEntity rack)) {
            return InteractionResult.m_19078_(level.m_5776_());
        }

        ItemStack held = player.m_21120_(hand);

        // Insertion and extraction below run only when m_5776_ is false.
        if (level.m_5776_()) {
            return InteractionResult.m_19078_(true);
        }

        // A fresh herb always ends with CONSUME whether or not it fits, so holding one never
        // triggers extraction.
        if (!held.m_41619_() && HerbProcessing.isFreshHerb(held)) {
            if (rack.tryInsertFreshHerb(held)) {
                // The stack shrinks by one only when player.m_150110_().f_35937_ is false.
                if (!player.m_150110_().f_35937_) {
                    held.m_41774_(1);
                }

                level.m_5594_(null, position, SoundEvents.f_12013_, SoundSource.BLOCKS, 0.75F, 1.1F);
                player.m_5661_(Component.m_237113_("Hung herb on the drying rack."), true);
            } else {
                player.m_5661_(Component.m_237113_("The drying rack is full."), true);
            }

            return InteractionResult.CONSUME;
        }

        // Extraction is tried even with a non-herb item in hand, so a finished herb is collected
        // whatever the player holds.
        ItemStack extracted = rack.extractFinishedHerb();

        if (!extracted.m_41619_()) {
            // When m_36054_ returns false the extracted stack is passed to m_36176_ instead, so it
            // is not silently lost.
            if (!player.m_150109_().m_36054_(extracted)) {
                player.m_36176_(extracted, false);
            }

            level.m_5594_(null, position, SoundEvents.f_12016_, SoundSource.BLOCKS, 0.75F, 1.0F);
            player.m_5661_(Component.m_237113_("Collected dried herb."), true);
        } else if (!held.m_41619_()) {
            player.m_5661_(Component.m_237113_("The drying rack only accepts fresh herbs."), true);
        } else {
            player.m_5661_(Component.m_237113_("No dried herbs are ready."), true);
        }

        return InteractionResult.CONSUME;
    }

    @Override
    @Nullable
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(
            Level level,
            BlockState state,
            BlockEntityType<T> type
    ) {
        // m_152132_ yields the lambda only for the registered rack type, which makes the cast
        // inside safe to perform.
        return level.m_5776_() ? null : m_152132_(
                type,
                ModBlockEntities.HERB_DRYING_RACK_BLOCK_ENTITY.get(),
                (tickerLevel, position, tickerState, blockEntity) -> HerbDryingRackBlockEntity.serverTick(
                        tickerLevel,
                        position,
                        tickerState,
                        (HerbDryingRackBlockEntity) blockEntity
                )
        );
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos position, BlockState newState, boolean isMoving) {
        // Only a change to another block drops the rack's contents; a state change that keeps this
        // block keeps them.
        if (!state.m_60713_(newState.m_60734_()) && level.m_7702_(position) instanceof HerbDryingRackBlockEntity rack) {
            Containers.m_19002_(level, position, rack);
            level.m_46717_(position, this);
        }

        super.m_6810_(state, level, position, newState, isMoving);
    }
}
