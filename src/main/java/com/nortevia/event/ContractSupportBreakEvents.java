/*
 * Turns block breaks into Collector penalties for placed contract blocks that hold an active or
 * signed contract. When any block is broken, onSupportBlockBroken checks the block in each of the
 * six directions around it and counts only a contract block whose FACING equals that direction,
 * reporting each to ContractCollectorEvents and sending one chat warning. When a chalk glyph is
 * broken, onContractGlyphBroken scans a cube around it for contract blocks whose wall plane
 * contains the glyph, then re-reads each one before recording it and burning it through
 * ContractBlock. Both handlers run only with contracts enabled, in a ServerLevel, for a
 * ServerPlayer.
 */
package com.nortevia.event;

import com.nortevia.block.ChalkGlyphBlock;
import com.nortevia.block.ContractBlock;
import com.nortevia.block.entity.ContractBlockEntity;
import com.nortevia.config.IModeFeatures;
import com.nortevia.contract.ContractData;
import com.nortevia.contract.ReworkedContractData;
import com.nortevia.registry.ModBlocks;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "imode", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ContractSupportBreakEvents {

    /**
     * Half-width of the glyph scan cube and also the lateral and vertical limit in
     * isGlyphWithinContractWallShape; 10 gives a 21 by 21 by 21 cube, 9261 positions, visited on
     * every glyph break.
     */
    private static final int CONTRACT_GLYPH_SCAN_RADIUS = 10;

    private ContractSupportBreakEvents() {
    }

    @SubscribeEvent
    public static void onSupportBlockBroken(BlockEvent.BreakEvent event) {
        if (!IModeFeatures.contractsEnabled()) {
            return;
        }

        // Block entity reads need the ServerLevel, and the chat message and Collector attribution
        // need the ServerPlayer, so either check failing ends the handler.
        if (!(event.getLevel() instanceof ServerLevel level) || !(event.getPlayer() instanceof ServerPlayer player)) {
            return;
        }

        // Used only to decide whether to warn; the message is sent once however many contracts
        // were counted.
        int supportedContracts = 0;
        BlockPos supportPos = event.getPos();
        for (Direction face : Direction.values()) {
            BlockPos contractPos = supportPos.m_121945_(face);
            BlockState contractState = level.m_8055_(contractPos);
            // Both checks must pass before FACING is read below.
            if (!contractState.m_60713_(ModBlocks.CONTRACT_BLOCK.get()) || !contractState.m_61138_(ContractBlock.FACING)) {
                continue;
            }

            // Only contract blocks attached to the broken block count:
            // breaking the support of a placed contract block is counted as broken by the Collector.
            if (contractState.m_61143_(ContractBlock.FACING) != face) {
                continue;
            }

            BlockEntity blockEntity = level.m_7702_(contractPos);
            // A contract block with no matching block entity, or with an empty one, adds nothing.
            if (!(blockEntity instanceof ContractBlockEntity contractBlockEntity) || !contractBlockEntity.hasContract()) {
                continue;
            }

            ItemStack contract = contractBlockEntity.getContractStack();
            // Each counted contract is reported with a count of 1 and the breaking player; for
            // example two contracts hanging off one broken block give two reports and one message.
            if (isActiveOrSigned(contract)) {
                supportedContracts++;
                ContractCollectorEvents.recordBrokenContractForNearbyPlayers(level, contractPos, player, 1);
            }
        }

        if (supportedContracts > 0) {
            player.m_5661_(Component.m_237113_(
                            "Contract support broken. The Collector is counting it.")
                    .m_130940_(ChatFormatting.DARK_RED), false);
        }
    }

    @SubscribeEvent
    public static void onContractGlyphBroken(BlockEvent.BreakEvent event) {
        if (!IModeFeatures.contractsEnabled()) {
            return;
        }

        if (!(event.getLevel() instanceof ServerLevel level) || !(event.getPlayer() instanceof ServerPlayer player)) {
            return;
        }

        // The state comes from the event, so the test uses the glyph as it was when broken.
        if (!isChalkGlyph(event.getState())) {
            return;
        }

        BlockPos glyphPos = event.getPos();
        List<ContractHit> hits = new ArrayList<>();
        // Corners of the scan cube; a glyph at (0, 64, 0) scans from (-10, 54, -10) to (10, 74,
        // 10).
        BlockPos min = glyphPos.m_7918_(-CONTRACT_GLYPH_SCAN_RADIUS, -CONTRACT_GLYPH_SCAN_RADIUS, -CONTRACT_GLYPH_SCAN_RADIUS);
        BlockPos max = glyphPos.m_7918_(CONTRACT_GLYPH_SCAN_RADIUS, CONTRACT_GLYPH_SCAN_RADIUS, CONTRACT_GLYPH_SCAN_RADIUS);

        for (BlockPos candidate : BlockPos.m_121940_(min, max)) {
            BlockPos contractPos = candidate.m_7949_();
            BlockState state = level.m_8055_(contractPos);
            if (!state.m_60713_(ModBlocks.CONTRACT_BLOCK.get()) || !state.m_61138_(ContractBlock.FACING)) {
                continue;
            }

            Direction face = state.m_61143_(ContractBlock.FACING);
            // Keeps only contracts whose wall plane holds this glyph, so a glyph merely near a
            // contract does not affect it.
            if (!isGlyphWithinContractWallShape(contractPos, face, glyphPos)) {
                continue;
            }

            BlockEntity blockEntity = level.m_7702_(contractPos);
            if (!(blockEntity instanceof ContractBlockEntity contractBlockEntity) || !contractBlockEntity.hasContract()) {
                continue;
            }

            ItemStack contract = contractBlockEntity.getContractStack();
            if (isActiveOrSigned(contract)) {
                // Hits are gathered first and acted on in a second loop, which reads each block
                // entity again rather than using the entity or stack stored here.
                hits.add(new ContractHit(contractPos, contractBlockEntity, contract.m_41777_()));
            }
        }

        // With no hits the player gets no message.
        if (hits.isEmpty()) {
            return;
        }

        // One broken glyph affects every matching contract in the nearby glyph field, but each
        // contract counts only once.
        for (ContractHit hit : hits) {
            // Re-resolve each block right before consequences. If a normal block break chain already collapsed something, the living copy wins.
            if (!(level.m_7702_(hit.pos()) instanceof ContractBlockEntity blockEntity) || !blockEntity.hasContract()) {
                continue;
            }

            ItemStack contract = blockEntity.getContractStack();
            if (!isActiveOrSigned(contract)) {
                continue;
            }

            ContractCollectorEvents.recordBrokenContractForNearbyPlayers(level, hit.pos(), player, 1);
            // Recording runs before burnPlacedReworkedContract, while the block entity still holds
            // the contract just read.
            ContractBlock.burnPlacedReworkedContract(level, hit.pos(), blockEntity, contract,
                    "Contract glyph shape broken");
        }

        // Sent whenever the first pass found hits, even if every hit was skipped in the second
        // loop.
        player.m_5661_(Component.m_237113_(
                        "A contract glyph was broken. The contract burns and the Collector counts it.")
                .m_130940_(ChatFormatting.DARK_RED), false);
    }

    /**
     * True for any ChalkGlyphBlock, or when the string reached through the block's m_204297_ chain
     * contains "_chalk_glyph", so blocks of other classes can match by that string.
     */
    private static boolean isChalkGlyph(BlockState state) {
        return state.m_60734_() instanceof ChalkGlyphBlock
                || state.m_60734_().m_204297_().m_205785_().m_135782_().m_135815_().contains("_chalk_glyph");
    }

    /**
     * Either test is enough, so a contract counts when ContractData marks it active or
     * ReworkedContractData marks it signed.
     */
    private static boolean isActiveOrSigned(ItemStack contract) {
        return ContractData.isActive(contract) || ReworkedContractData.isSigned(contract);
    }

    /**
     * Contracts on a horizontal facing use the facing's axis as depth and the other horizontal
     * axis as lateral; a contract at (0, 64, 0) facing along Z with a glyph at (3, 66, 0) gives
     * lateral 3, depth 0, vertical 2 and matches, while a glyph at (3, 66, 1) has depth 1 and does
     * not.
     */
    private static boolean isGlyphWithinContractWallShape(BlockPos contractPos, Direction face, BlockPos glyphPos) {
        // Contracts facing up or down never match any glyph.
        if (face.m_122434_() == Direction.Axis.Y) {
            return false;
        }

        int vertical = glyphPos.m_123342_() - contractPos.m_123342_();
        if (Math.abs(vertical) > CONTRACT_GLYPH_SCAN_RADIUS) {
            return false;
        }

        int lateral;
        int depth;
        if (face.m_122434_() == Direction.Axis.Z) {
            lateral = glyphPos.m_123341_() - contractPos.m_123341_();
            depth = glyphPos.m_123343_() - contractPos.m_123343_();
        } else {
            // For X-axis facings the roles swap: Z is lateral and X is depth.
            lateral = glyphPos.m_123343_() - contractPos.m_123343_();
            depth = glyphPos.m_123341_() - contractPos.m_123341_();
        }

        // Glyphs must lie directly on the wall plane (depth 0 from the contract block), within the
        // scan radius, and not at the contract block's own position.
        return depth == 0
                && Math.abs(lateral) <= CONTRACT_GLYPH_SCAN_RADIUS
                && (lateral != 0 || vertical != 0);
    }

    /**
     * Pairs a contract position with the block entity and stack seen during the scan.
     */
    private record ContractHit(BlockPos pos, ContractBlockEntity blockEntity, ItemStack contract) {
    }
}
