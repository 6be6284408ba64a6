/*
 * Runs a rotatable storage block backed by WitchChestBlockEntity, whose screen opens through
 * NetworkHooks.openScreen. FACING comes from the placing context, and the shape switches between
 * two boxes by FACING's axis. When the block becomes another block, the contents drop through
 * Containers before the block entity is removed, and m_6782_ reads the same entity.
 */
package com.nortevia.block;

import com.nortevia.block.entity.WitchChestBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.network.NetworkHooks;

import org.jetbrains.annotations.Nullable;

public class WitchChestBlock extends DirectionalGeoBlock {
    /**
     * Used when FACING lies on the Z axis, spanning the full length on X.
     */
    private static final VoxelShape NORTH_SOUTH_SHAPE = m_49796_(0.0D, 0.0D, 2.0D, 16.0D, 15.0D, 14.0D);
    /**
     * The same box turned 90 degrees, used when FACING lies on the X axis.
     */
    private static final VoxelShape EAST_WEST_SHAPE = m_49796_(2.0D, 0.0D, 0.0D, 14.0D, 15.0D, 16.0D);

    public WitchChestBlock(BlockBehaviour.Properties properties) {
        // The parent gets the north-south box, and m_5940_ below picks the box per axis.
        super(properties, NORTH_SOUTH_SHAPE);
    }

    public BlockState m_5573_(BlockPlaceContext context) {
        // Only FACING is set, from context.m_8125_(); all other properties keep their defaults.
        return this.m_49966_().m_61124_(FACING, context.m_8125_());
    }

    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // The m_61138_ check keeps states without FACING on the north-south box, and an X-axis
        // facing picks the east-west box.
        return state.m_61138_(FACING) && state.m_61143_(FACING).m_122434_() == Direction.Axis.X ? EAST_WEST_SHAPE : NORTH_SOUTH_SHAPE;
    }

    public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Collision reuses the outline, so both shapes always agree.
        return m_5940_(state, level, pos, context);
    }

    @Nullable
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new WitchChestBlockEntity(pos, state);
    }

    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // Opens only where m_5776_() is false and the player is a ServerPlayer; the chest entity
        // is passed as the screen provider.
        if (!level.m_5776_() && level.m_7702_(pos) instanceof WitchChestBlockEntity chest && player instanceof ServerPlayer serverPlayer) {
            NetworkHooks.openScreen(serverPlayer, chest);
        }
        return InteractionResult.m_19078_(level.m_5776_());
    }

    public void m_6810_(BlockState oldState, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Runs only when the block itself changes, so a FACING-only change keeps the contents.
        // Items drop before m_46747_ removes the entity, and super runs last.
        if (!oldState.m_60713_(newState.m_60734_())) {
            if (level.m_7702_(pos) instanceof WitchChestBlockEntity chest) {
                Containers.m_19002_(level, pos, chest);
                level.m_46717_(pos, this);
            }
            level.m_46747_(pos);
        }
        super.m_6810_(oldState, level, pos, newState, movedByPiston);
    }

    public boolean m_7278_(BlockState state) {
        return true;
    }

    public int m_6782_(BlockState state, Level level, BlockPos pos) {
        // Passes null to AbstractContainerMenu.m_38938_ when no WitchChestBlockEntity is at pos.
        return AbstractContainerMenu.m_38938_(level.m_7702_(pos) instanceof WitchChestBlockEntity chest ? chest : null);
    }
}
