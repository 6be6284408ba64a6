/*
 * Signs a familiar contract held in a placed contract block and turns it into a charm bound to the
 * signing player. Checks run in a fixed order, and each stops with its own red message:
 * already-signed contract, floor or ceiling face, a wall shape below the glyph threshold, then
 * incomplete terms. Stacks that are not pending familiar contracts pass through untouched. Nothing
 * is changed until the charm has been built, so every refusal leaves the contract and blood stack
 * as they were.
 */
package com.nortevia.familiar;

import com.nortevia.block.entity.ContractBlockEntity;
import com.nortevia.config.IModeFeatures;
import com.nortevia.contract.ReworkedContractSigning;

import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

public final class FamiliarContractSigning {
    /**
     * Minimum glyph count passed to ReworkedContractSigning.hasPureRedWallShape when testing the
     * red wall around the contract.
     */
    private static final int TWO_RED_CIRCLES_MIN_GLYPHS = 40;

    private FamiliarContractSigning() {
    }

    public static InteractionResult signPlacedContract(
            ServerLevel level,
            BlockPos contractPos,
            ServerPlayer player,
            ContractBlockEntity contract,
            ItemStack contractStack,
            ItemStack bloodStack,
            Direction contractFace
    ) {
        // Returning PASS rather than FAIL leaves ordinary contracts to the other signing handlers.
        if (!FamiliarData.hasPendingFamiliarContract(contractStack)) {
            return InteractionResult.PASS;
        }
        // Runs before the other familiar contract checks, so a disabled feature fails every
        // pending familiar contract.
        if (!IModeFeatures.contractsEnabled() || !IModeFeatures.familiarsEnabled()) {
            player.m_5661_(Component.m_237113_("Contracts or familiars are disabled in this world.").m_130940_(ChatFormatting.RED), true);
            return InteractionResult.FAIL;
        }
        if (FamiliarData.isConsumedPendingContract(contractStack)) {
            player.m_5661_(Component.m_237113_("This familiar contract has already been signed.").m_130940_(ChatFormatting.RED), true);
            return InteractionResult.CONSUME;
        }

        // A face on the Y axis is a top or bottom face, so only the four horizontal faces get past
        // this check.
        if (contractFace.m_122434_() == Direction.Axis.Y) {
            player.m_5661_(Component.m_237113_("Familiar contracts are signed on vertical red wall circles.").m_130940_(ChatFormatting.RED), true);
            return InteractionResult.CONSUME;
        }

        if (!ReworkedContractSigning.hasPureRedWallShape(level, contractPos, contractFace, TWO_RED_CIRCLES_MIN_GLYPHS)) {
            player.m_5661_(Component.m_237113_("The familiar contract needs two clean red wall circles.").m_130940_(ChatFormatting.RED), true);
            return InteractionResult.CONSUME;
        }

        // An empty result means the terms lack what the charm needs, and at this point nothing has
        // been modified.
        Optional<ItemStack> charm = FamiliarData.createBoundCharmFromContract(contractStack, player);
        if (charm.isEmpty()) {
            player.m_5661_(Component.m_237113_("The familiar terms are incomplete.").m_130940_(ChatFormatting.RED), true);
            return InteractionResult.CONSUME;
        }

        ItemStack boundCharm = charm.get();
        // The stack is marked consumed before it leaves the block, so presenting the same stack
        // again reaches the already-signed check.
        FamiliarData.markContractConsumed(contractStack);
        contract.removeContractStack();
        level.m_7471_(contractPos, false);
        // The blood stack is reduced by one only when the f_35937_ flag is false.
        if (!player.m_150110_().f_35937_) {
            bloodStack.m_41774_(1);
        }
        // If m_36054_ returns false, the charm goes to Block.m_49840_ at the contract position
        // instead.
        if (!player.m_150109_().m_36054_(boundCharm)) {
            Block.m_49840_(level, contractPos, boundCharm);
        }
        level.m_5594_(null, contractPos, SoundEvents.f_11887_, SoundSource.PLAYERS, 0.85f, 0.75f);
        level.m_8767_(ParticleTypes.f_123809_, contractPos.m_123341_() + 0.5, contractPos.m_123342_() + 0.5, contractPos.m_123343_() + 0.5, 72, 0.55, 0.45, 0.55, 0.04);
        player.m_5661_(Component.m_237113_("Familiar contract signed. The charm is bound to you.").m_130940_(ChatFormatting.AQUA), false);
        return InteractionResult.CONSUME;
    }
}
