package com.nortevia.block;

import com.nortevia.block.entity.AltarBlockEntity;
import com.nortevia.mana.AltarManaManager;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * The mana altar. It registers itself with AltarManaManager when placed; an offering held in hand
 * upgrades it (the accepted offering is shown on the altar as a relic), an empty hand draws its
 * stored mana, and sneaking with an empty hand reads its status. Breaking it drops the shown
 * relics and forgets its mana data.
 */
public class AltarBlock extends BaseEntityBlock {
    private static final VoxelShape SHAPE = Block.m_49796_(0.0D, 0.0D, 0.0D, 16.0D, 16.0D, 16.0D);

    public AltarBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    @Nullable
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new AltarBlockEntity(pos, state);
    }

    @Override
    public void m_6807_(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        super.m_6807_(state, level, pos, oldState, movedByPiston);
        if (level instanceof ServerLevel serverLevel) {
            AltarManaManager.registerAltar(serverLevel, pos);
        }
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // Off-hand use is ignored so one click is not handled twice.
        if (hand != InteractionHand.MAIN_HAND) {
            return InteractionResult.PASS;
        }
        if (level.m_5776_()) {
            return InteractionResult.SUCCESS;
        }
        ServerLevel serverLevel = (ServerLevel) level;
        ItemStack held = player.m_21120_(hand);

        if (!held.m_41619_()) {
            if (!AltarManaManager.isValidOffering(held)) {
                return InteractionResult.PASS;
            }
            int oldLevel = AltarManaManager.data(serverLevel, pos).level();
            // The shown relic is copied before the offering is consumed.
            ItemStack shown = held.m_41777_();
            AltarManaManager.tryApplyOffering(serverLevel, pos, player, held);
            if (AltarManaManager.data(serverLevel, pos).level() > oldLevel
                    && level.m_7702_(pos) instanceof AltarBlockEntity altar) {
                altar.insertRelic(shown);
            }
            return InteractionResult.CONSUME;
        }

        if (player.m_6144_()) {
            player.m_5661_(AltarManaManager.status(serverLevel, pos), true);
        } else if (player instanceof ServerPlayer serverPlayer) {
            AltarManaManager.tryWithdrawToPlayer(serverLevel, pos, serverPlayer);
        }
        return InteractionResult.CONSUME;
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        if (state.m_60734_() != newState.m_60734_() && level instanceof ServerLevel serverLevel) {
            if (level.m_7702_(pos) instanceof AltarBlockEntity altar) {
                for (ItemStack relic : altar.removeAllRelics()) {
                    Block.m_49840_(level, pos, relic);
                }
            }
            AltarManaManager.unregisterAltar(serverLevel, pos);
        }
        super.m_6810_(state, level, pos, newState, movedByPiston);
    }
}
