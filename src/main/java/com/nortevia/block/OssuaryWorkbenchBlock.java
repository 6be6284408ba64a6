/*
 * Implements a full-cube workbench whose use, ticking and removal all go through its block entity.
 * On the server, use opens the block entity's menu when the necromancy feature is on, and refuses
 * with a red action-bar message when it is off. The ticker exists only on the server and forwards
 * to the block entity's serverTick. Replacing the block spills the block entity's contents and
 * refreshes comparator output.
 */
package com.nortevia.block;

import com.nortevia.block.entity.OssuaryWorkbenchBlockEntity;
import com.nortevia.config.IModeFeatures;
import com.nortevia.registry.ModBlockEntities;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.network.NetworkHooks;

import org.jetbrains.annotations.Nullable;

public class OssuaryWorkbenchBlock extends DirectionalGeoBlock {
    public static final Component TITLE = Component.m_237115_("container.imode.ossuary_workbench");

    public OssuaryWorkbenchBlock(BlockBehaviour.Properties properties) {
        super(properties, Block.m_49796_(0.0D, 0.0D, 0.0D, 16.0D, 16.0D, 16.0D));
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new OssuaryWorkbenchBlockEntity(pos, state);
    }

    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // The feature check runs only on the server; the client still returns success.
        if (!level.m_5776_() && !IModeFeatures.necromancyEnabled()) {
            player.m_5661_(Component.m_237113_("Necromancy is disabled in this world.").m_130940_(ChatFormatting.RED), true);
            return InteractionResult.FAIL;
        }
        if (!level.m_5776_() && player instanceof ServerPlayer serverPlayer) {
            // The block entity acts as the menu provider, and the position goes along as extra
            // data for the client screen.
            if (level.m_7702_(pos) instanceof OssuaryWorkbenchBlockEntity menuProvider) {
                NetworkHooks.openScreen(serverPlayer, menuProvider, pos);
            }
        }
        return InteractionResult.m_19078_(level.m_5776_());
    }

    @Nullable
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> blockEntityType) {
        // No ticker on the client. m_152132_ gives a ticker only when the requested type is the
        // workbench type, which makes the cast in the lambda valid.
        return level.m_5776_()
                ? null
                : m_152132_(
                        blockEntityType,
                        ModBlockEntities.OSSUARY_WORKBENCH_BLOCK_ENTITY.get(),
                        (tickLevel, tickPos, tickState, tickEntity) -> OssuaryWorkbenchBlockEntity.serverTick(
                                tickLevel,
                                tickPos,
                                tickState,
                                (OssuaryWorkbenchBlockEntity) tickEntity
                        )
                );
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Only a change of block spills items, so state changes keep the workbench contents.
        if (state.m_60734_() != newState.m_60734_()) {
            if (level.m_7702_(pos) instanceof OssuaryWorkbenchBlockEntity workbench) {
                Containers.m_19002_(level, pos, workbench);
                // Lets comparators and other neighbors re-read the output signal now that the
                // contents are gone.
                level.m_46717_(pos, this);
            }
        }
        super.m_6810_(state, level, pos, newState, movedByPiston);
    }
}
