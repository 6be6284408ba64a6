/*
 * Handles main-hand use of the rite focus on the server and wires up its block entity ticker. A
 * sneaking player first offers the held item to NecromancyRitualManager. If that offer is declined
 * or the player is not sneaking, an empty hand asks RitualRegistry to start a rite. The block
 * entity then plays either an activation with the value 60 or a pulse. The ticker forwards to
 * IModeGeoBlockEntity.tick only for the registered block entity type.
 */
package com.nortevia.block;

import com.nortevia.block.entity.IModeGeoBlockEntity;
import com.nortevia.necromancy.NecromancyRitualManager;
import com.nortevia.registry.ModBlockEntities;
import com.nortevia.ritual.RitualRegistry;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Ritual focus block. Sneak + right-click offers the held item to the necromancy ritual manager;
 * plain right-click with an empty hand tries to start any registered ritual.
 */
public class RiteFocusBlock extends IModeGeoBlock {

    public RiteFocusBlock(BlockBehaviour.Properties properties, VoxelShape shape) {
        super(properties, shape);
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
                                     InteractionHand hand, BlockHitResult hit) {
        if (hand != InteractionHand.MAIN_HAND) {
            return InteractionResult.PASS;
        }
        // The client reports success without doing anything so the arm swings, while the server
        // decides the real outcome.
        if (level.m_5776_()) {
            return InteractionResult.SUCCESS;
        }
        if (!(level instanceof ServerLevel serverLevel)) {
            return InteractionResult.PASS;
        }
        // A declined offer falls through, so sneaking with an empty hand can still trigger a rite
        // below.
        if (player.m_6144_() && NecromancyRitualManager.acceptHeldItem(serverLevel, pos, player, hand)) {
            return InteractionResult.CONSUME;
        }
        // A held item that was not taken passes, leaving the item's own use free to run.
        if (!player.m_21205_().m_41619_()) {
            return InteractionResult.PASS;
        }

        // Plain right-click with empty hand: rite trigger path.
        boolean started = RitualRegistry.tryStartAny(serverLevel, pos, player);
        BlockEntity be = level.m_7702_(pos);
        if (be instanceof IModeGeoBlockEntity ent) {
            if (started) {
                ent.startRiteFocusActivation(60L);
            } else {
                ent.pulseRiteFocus();
            }
        }
        // Consumed even when no rite started, since the pulse still answered the click.
        return InteractionResult.CONSUME;
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state,
                                                                  BlockEntityType<T> type) {
        // Returns null for any other block entity type, which is what makes the cast in the lambda
        // hold.
        return m_152132_(type, ModBlockEntities.IMODE_GEO_BLOCK_ENTITY.get(),
                (tickerLevel, pos, blockState, blockEntity) ->
                        IModeGeoBlockEntity.tick(tickerLevel, pos, blockState, (IModeGeoBlockEntity) blockEntity));
    }
}
