/*
 * Implements the block players use to start rituals. Sneak-use goes to the necromancy manager, and
 * use with an empty hand goes to the ritual registry. Empty-handed use tries every ritual at this
 * position, then starts the anchor's activation animation if one began or pulses it if none did.
 * The ticker runs the shared geo block entity tick on both client and server.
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

public class RiteAnchorBlock extends IModeGeoBlock {
    public RiteAnchorBlock(BlockBehaviour.Properties properties, VoxelShape rendererShape) {
        super(properties, rendererShape);
    }

    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        if (hand != InteractionHand.MAIN_HAND) {
            // Off-hand calls are ignored, so one click runs at most one ritual attempt.
            return InteractionResult.PASS;
        }

        if (level.m_5776_()) {
            // The client reports success at once; all ritual logic runs on the server.
            return InteractionResult.SUCCESS;
        }

        if (!(level instanceof ServerLevel serverLevel)) {
            return InteractionResult.PASS;
        }

        // Sneak-use hands the held item to a necromancy ritual.
        if (player.m_6144_() && NecromancyRitualManager.acceptHeldItem(serverLevel, pos, player, hand)) {
            return InteractionResult.CONSUME;
        }

        // A held item that was not taken passes, so the item's own use can run.
        if (!player.m_21205_().m_41619_()) {
            return InteractionResult.PASS;
        }

        // Called only with an empty main hand.
        boolean started = RitualRegistry.tryStartAny(serverLevel, pos, player);
        if (level.m_7702_(pos) instanceof IModeGeoBlockEntity geoBlockEntity) {
            if (started) {
                // Any successful start runs the full activation animation; a failed attempt only
                // pulses the anchor.
                geoBlockEntity.startRiteAnchorActivation(260L);
            } else {
                geoBlockEntity.pulseRiteAnchor();
            }
        }
        // Returns consume even when no ritual started, because the pulse still answered the click.
        return InteractionResult.CONSUME;
    }

    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> blockEntityType) {
        // Unlike the workbench there is no side check, so the geo block entity ticks on both
        // client and server.
        return m_152132_(
                blockEntityType,
                ModBlockEntities.IMODE_GEO_BLOCK_ENTITY.get(),
                (tickLevel, tickPos, tickState, tickEntity) -> IModeGeoBlockEntity.tick(
                        tickLevel,
                        tickPos,
                        tickState,
                        (IModeGeoBlockEntity) tickEntity
                )
        );
    }
}
