/*
 * A cage block whose WitchCageBlockEntity keeps a captured entity as a CompoundTag. The capture
 * travels through the item under BlockEntityTag, key CapturedEntity: the drop method writes it
 * into dropped cage stacks, and placement reads it back into the new entity on the server.
 * Interaction only reports a result and changes nothing. Selection and collision use one box.
 */
package com.nortevia.block;

import com.nortevia.block.entity.WitchCageBlockEntity;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

public class WitchCageBlock extends BaseEntityBlock {

    /**
     * The box is 11 wide on x (2.5 to 13.5) and 9.5 deep on z (3.25 to 12.75), centred on both,
     * and full height.
     */
    private static final VoxelShape OUTLINE = m_49796_(2.5D, 0.0D, 3.25D, 13.5D, 16.0D, 12.75D);
    /**
     * COLLISION shares the same VoxelShape instance, so both shape overrides return an identical
     * box.
     */
    private static final VoxelShape COLLISION = OUTLINE;

    public WitchCageBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return OUTLINE;
    }

    @Override
    public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return COLLISION;
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new WitchCageBlockEntity(pos, state);
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // Without a cage entity the result is PASS; otherwise the result depends only on m_5776_.
        if (!(level.m_7702_(pos) instanceof WitchCageBlockEntity)) {
            return InteractionResult.PASS;
        }
        return InteractionResult.m_19078_(level.m_5776_());
    }

    @Override
    public void m_6402_(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.m_6402_(level, pos, state, placer, stack);

        // Only the non-m_5776_ side continues, and only for items carrying BlockEntityTag. Without
        // a CapturedEntity key, the cage stays empty.
        if (level.m_5776_()) return;
        if (!stack.m_41782_() || !stack.m_41783_().m_128441_("BlockEntityTag")) return;

        if (!(level.m_7702_(pos) instanceof WitchCageBlockEntity cage)) return;

        CompoundTag blockEntityTag = stack.m_41783_().m_128469_("BlockEntityTag");
        if (blockEntityTag.m_128441_("CapturedEntity")) {
            cage.setCapturedEntity(blockEntityTag.m_128469_("CapturedEntity"));
        }
    }

    @Override
    public List<ItemStack> m_49635_(BlockState state, LootParams.Builder builder) {
        // The drops start from the parent's loot, so the capture is attached only if that loot
        // contains a cage item.
        List<ItemStack> drops = super.m_49635_(state, builder);
        BlockEntity blockEntity = builder.m_287159_(LootContextParams.f_81462_);

        if (!(blockEntity instanceof WitchCageBlockEntity cage) || !cage.hasCapturedEntity()) {
            return drops;
        }

        // Carry the captured entity over into the dropped cage item
        for (ItemStack stack : drops) {
            // Each stack that matches this block's item gets the capture under BlockEntityTag, the
            // same keys that m_6402_ reads back on placement.
            if (stack.m_150930_(this.m_5456_())) {
                CompoundTag blockEntityTag = stack.m_41698_("BlockEntityTag");
                blockEntityTag.m_128365_("CapturedEntity", cage.getCapturedEntity());
            }
        }

        return drops;
    }

    @Override
    public void m_6810_(BlockState oldState, Level level, BlockPos pos, BlockState newState, boolean moved) {
        // The entity is removed only when the block type changes, so a same-block state change
        // keeps the capture.
        if (!oldState.m_60713_(newState.m_60734_())) {
            level.m_46747_(pos);
        }
        super.m_6810_(oldState, level, pos, newState, moved);
    }
}
