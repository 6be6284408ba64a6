/*
 * Places a salt line block where the item is used and wears the stack down by one durability per
 * placement. The checks run in order: placement space, then block state and survival, then player
 * permission. Placing, the sound and the wear happen only on the server.
 */
package com.nortevia.item;

import com.nortevia.registry.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class SaltItem extends Item {
    public SaltItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        Player player = context.getPlayer();
        ItemStack stack = context.getItemInHand();
        // The place context moves the target to the neighbouring block when the clicked one can't
        // be replaced, so placePos may differ from the clicked position.
        BlockPlaceContext placeContext = new BlockPlaceContext(context);
        BlockPos placePos = placeContext.getClickedPos();

        if (!placeContext.canPlace()) {
            return InteractionResult.FAIL;
        }

        BlockState state = ModBlocks.SALT_LINE.get().getStateForPlacement(placeContext);
        // A null state means the block refused placement in this context.
        if (state == null || !state.canSurvive(level, placePos)) {
            return InteractionResult.FAIL;
        }

        // With no player, the permission check is skipped.
        if (player != null && !player.mayUseItemAt(placePos, context.getClickedFace(), stack)) {
            return InteractionResult.FAIL;
        }

        if (!level.isClientSide()) {
            // Update neighbours, notify clients and re-render immediately
            level.setBlock(placePos, state, 11);
            level.playSound(null, placePos, SoundEvents.f_12334_, SoundSource.BLOCKS, 0.8F, 1.2F);
            // Wear applies when there is no player or when the player's ability flag checked here
            // is unset.
            if (player == null || !player.getAbilities().f_35937_) {
                if (player != null) {
                    stack.hurtAndBreak(1, player, broken -> broken.broadcastBreakEvent(context.getHand()));
                } else {
                    // With no player to pass to hurtAndBreak, damage is added by hand and the
                    // stack shrinks once it reaches its max durability.
                    stack.setDamageValue(stack.getDamageValue() + 1);
                    if (stack.getDamageValue() >= stack.getMaxDamage()) {
                        stack.shrink(1);
                    }
                }
            }
        }

        // The client returns success without placing anything; the block arrives through the
        // server update.
        return InteractionResult.sidedSuccess(level.isClientSide());
    }
}
