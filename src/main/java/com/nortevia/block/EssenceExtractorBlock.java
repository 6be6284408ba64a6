/*
 * Places a block-entity block with a full-cube shape whose entity is opened as a menu and ticked
 * on one side. Use first checks the herbology feature flag, then opens the entity's screen through
 * NetworkHooks for a ServerPlayer. When the block at the position changes to another block, the
 * entity's contents are dropped and neighbours are notified before the superclass runs.
 */
package com.nortevia.block;

import com.nortevia.block.entity.EssenceExtractorBlockEntity;
import com.nortevia.config.IModeFeatures;
import com.nortevia.registry.ModBlockEntities;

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

public class EssenceExtractorBlock extends DirectionalGeoBlock {
    /**
     * Translatable title key for the extractor's container.
     */
    public static final Component TITLE = Component.m_237115_("container.imode.essence_extractor");

    public EssenceExtractorBlock(BlockBehaviour.Properties properties) {
        super(properties, Block.m_49796_(0.0, 0.0, 0.0, 16.0, 16.0, 16.0));
    }

    @Override
    @Nullable
    public BlockEntity m_142194_(BlockPos position, BlockState state) {
        return new EssenceExtractorBlockEntity(position, state);
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos position, Player player, InteractionHand hand, BlockHitResult hit) {
        // The flag is checked only when m_5776_ is false; on the other side the call falls through
        // to the final return even when herbology is off.
        if (!level.m_5776_() && !IModeFeatures.herbologyEnabled()) {
            player.m_5661_(Component.m_237113_("Herbology is disabled in this world."), true);
            return InteractionResult.FAIL;
        }

        // All three conditions must hold to open a screen; when any fails, nothing opens but the
        // same m_19078_ result is still returned.
        if (!level.m_5776_() && player instanceof ServerPlayer serverPlayer && level.m_7702_(position) instanceof EssenceExtractorBlockEntity blockEntity) {
            NetworkHooks.openScreen(serverPlayer, blockEntity, position);
        }
        return InteractionResult.m_19078_(level.m_5776_());
    }

    @Override
    @Nullable
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> blockEntityType) {
        // m_152132_ only yields the lambda when blockEntityType matches the registered extractor
        // type, which is what makes the unchecked cast inside it hold.
        return level.m_5776_() ? null : m_152132_(blockEntityType, ModBlockEntities.ESSENCE_EXTRACTOR_BLOCK_ENTITY.get(),
                (tickerLevel, position, blockState, blockEntity) -> EssenceExtractorBlockEntity.serverTick(tickerLevel, position, blockState, (EssenceExtractorBlockEntity) blockEntity));
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos position, BlockState newState, boolean isMoving) {
        // A state change that keeps the same block skips the drop, so the inventory survives; only
        // a different block drops the contents and then calls m_46717_.
        if (!state.m_60713_(newState.m_60734_()) && level.m_7702_(position) instanceof EssenceExtractorBlockEntity blockEntity) {
            Containers.m_19002_(level, position, blockEntity);
            level.m_46717_(position, this);
        }
        super.m_6810_(state, level, position, newState, isMoving);
    }
}
