/*
 * Treats a contract stack as one of several forms read from its data: broken, reworked (signed or
 * unsigned), collector trap, collector death debt, blank, and a legacy fallback for anything else.
 * The name, glint and tooltip each test these forms with broken and reworked data first and legacy
 * last. Using it in the air sends the server player a packet that opens a rite book for reworked
 * and legacy contracts. Using it on a block places a contract block whose block entity holds a
 * one-item copy of the stack. Both kinds of use stop early when contracts are disabled in the
 * config.
 */
package com.nortevia.item;

import com.nortevia.block.ContractBlock;
import com.nortevia.block.entity.ContractBlockEntity;
import com.nortevia.config.IModeFeatures;
import com.nortevia.contract.ContractData;
import com.nortevia.contract.ContractPresentation;
import com.nortevia.contract.ContractState;
import com.nortevia.contract.ReworkedContractData;
import com.nortevia.network.IModeNetworking;
import com.nortevia.network.packet.OpenRiteBookS2CPacket;
import com.nortevia.registry.ModBlocks;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class ContractItem extends Item {

    public ContractItem(Properties properties) {
        super(properties);
    }

    @Override
    public Component m_7626_(ItemStack stack) {
        // Broken is tested before reworked, so a broken stack never shows a reworked name.
        if (ReworkedContractData.isBroken(stack)) return Component.m_237113_("Broken Contract");
        if (ReworkedContractData.isReworked(stack)) {
            String kind = ReworkedContractData.getKind(stack);
            // Non-revival kinds get a Signed or Unsigned prefix and a label; for example, a signed
            // "faction_swap" reads "Signed Faction Swap Contract", and unknown kinds use
            // compactBuffName. Revival kinds use the stored entity name instead, as in "Unsigned
            // <entity> Contract".
            return Component.m_237113_((!"revival".equals(kind)
                            ? (ReworkedContractData.isSigned(stack) ? "Signed " : "Unsigned ")
                            + switch (kind) {
                        case "set_terms" -> "Set Terms";
                        case "familiar_binding" -> "Familiar Binding";
                        case "cowards_gambit" -> "Coward's Gambit";
                        case "faction_swap" -> "Faction Swap";
                        case "bad_geometry" -> "Contract of Bad Geometry";
                        default -> ReworkedContractData.compactBuffName(kind);
                    } + " Contract"
                            : (ReworkedContractData.isSigned(stack) ? "Signed " : "Unsigned ")
                            + ReworkedContractData.getEntityName(stack) + " Contract"));
        }
        if (ContractData.isCollectorTrap(stack)) return Component.m_237113_("Collector Trap Contract");
        if (ContractData.isCollectorDeathDebt(stack)) return Component.m_237113_("Blood-Signed Death Debt Contract");
        // Every stack not matched above is named by state alone: blank, or else legacy.
        return ContractData.getState(stack) == ContractState.BLANK
                ? Component.m_237113_("Blank Contract")
                : Component.m_237113_("Legacy Contract (Removed)");
    }

    @Override
    public boolean m_5812_(ItemStack stack) {
        // Signed, broken and both collector forms glint; blank, unsigned and legacy stacks do not.
        return ReworkedContractData.isSigned(stack) || ReworkedContractData.isBroken(stack)
                || ContractData.isCollectorTrap(stack)
                || ContractData.isCollectorDeathDebt(stack);
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
        // Reworked and broken stacks get their whole tooltip from ReworkedContractData, and none
        // of the lines below.
        if (ReworkedContractData.isReworked(stack) || ReworkedContractData.isBroken(stack)) {
            ReworkedContractData.appendTooltip(stack, tooltip);
            return;
        }

        if (ContractData.isCollectorTrap(stack)) {
            tooltip.add(Component.m_237113_("Collector Trap Contract").m_130940_(ChatFormatting.DARK_PURPLE));
            tooltip.add(Component.m_237113_("Thrown by the Contract Collector.").m_130940_(ChatFormatting.GRAY));
            tooltip.add(Component.m_237113_("Stepping on it detonates the ink seal.").m_130940_(ChatFormatting.RED));
            return;
        }

        if (ContractData.isCollectorDeathDebt(stack)) {
            // The owner name falls back to "Unknown" when none is stored.
            String owner = ContractData.getCollectorDeathDebtOwnerName(stack).orElse("Unknown");
            int souls = ContractData.getCollectorDeathDebtSouls(stack);
            int required = ContractData.getCollectorDeathDebtRequiredSouls(stack);
            tooltip.add(Component.m_237113_("Blood-Signed Death Debt Contract").m_130940_(ChatFormatting.DARK_RED));
            tooltip.add(Component.m_237113_("Signed with " + owner + "'s blood.").m_130940_(ChatFormatting.RED));
            tooltip.add(Component.m_237113_("Soul debt: " + souls + "/" + required).m_130940_(ChatFormatting.LIGHT_PURPLE));
            tooltip.add(Component.m_237113_("Pay Mob Souls to reclaim the stored items.").m_130940_(ChatFormatting.GRAY));
            return;
        }

        if (ContractData.getState(stack) == ContractState.BLANK) {
            tooltip.add(Component.m_237113_("Ready for wall contract rites.").m_130940_(ChatFormatting.GRAY));
            tooltip.add(Component.m_237113_("Place it on the center of a vertical wall shape.")
                    .m_130940_(ChatFormatting.DARK_GRAY));
            return;
        }

        tooltip.add(Component.m_237113_("Legacy contract data was purged from iMode.")
                .m_130940_(ChatFormatting.DARK_RED));
        tooltip.add(Component.m_237113_("Recreate it through the current wall-contract system.")
                .m_130940_(ChatFormatting.GRAY));
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack contract = player.m_21120_(hand);
        // When disabled, only the server sends the message, and the stack is returned with a
        // result that does nothing further.
        if (!IModeFeatures.contractsEnabled()) {
            if (!level.m_5776_()) {
                player.m_5661_(Component.m_237113_("Contracts are disabled in this world.")
                        .m_130940_(ChatFormatting.RED), true);
            }
            return InteractionResultHolder.m_19100_(contract);
        }

        // Broken stacks only show a message, and return a result that depends on which side is
        // running.
        if (ReworkedContractData.isBroken(contract)) {
            if (!level.m_5776_()) {
                player.m_5661_(Component.m_237113_("This contract is broken parchment.")
                        .m_130940_(ChatFormatting.DARK_RED), true);
            }
            return InteractionResultHolder.m_19092_(contract, level.m_5776_());
        }
        if (ReworkedContractData.isReworked(contract)) {
            // The packet is built from the stack's hover name and its presentation pages, and is
            // sent only from the server to a ServerPlayer.
            if (!level.m_5776_() && player instanceof ServerPlayer serverPlayer) {
                IModeNetworking.sendToPlayer(serverPlayer, new OpenRiteBookS2CPacket(
                        contract.m_41786_(),
                        ContractPresentation.createPages(contract)));
            }
            return InteractionResultHolder.m_19092_(contract, level.m_5776_());
        }
        // Blank contracts do nothing in the air; they are used through the block-use path below.
        if (ContractData.getState(contract) == ContractState.BLANK) {
            return InteractionResultHolder.m_19098_(contract);
        }
        // Anything left here is a legacy contract, which still opens the rite book.
        if (!level.m_5776_() && player instanceof ServerPlayer serverPlayer) {
            IModeNetworking.sendToPlayer(serverPlayer, new OpenRiteBookS2CPacket(
                    contract.m_41786_(),
                    ContractPresentation.createPages(contract)));
        }
        return InteractionResultHolder.m_19092_(contract, level.m_5776_());
    }

    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        Level level = context.m_43725_();
        if (!IModeFeatures.contractsEnabled()) {
            Player player = context.m_43723_();
            if (!level.m_5776_() && player != null) {
                player.m_5661_(Component.m_237113_("Contracts are disabled in this world.")
                        .m_130940_(ChatFormatting.RED), true);
            }
            return InteractionResult.FAIL;
        }

        Player player = context.m_43723_();
        ItemStack contractStack = context.m_43722_();
        // Only unsigned revival and unsigned familiar-binding stacks count as wall-placed reworked
        // contracts; other reworked kinds are placed on top of blocks.
        boolean reworkedUnsigned = ReworkedContractData.isUnsignedRevival(contractStack)
                || ReworkedContractData.isUnsignedFamiliarBinding(contractStack);
        // Reworked and collector stacks are excluded even if their state reads BLANK.
        boolean blankContract = ContractData.getState(contractStack) == ContractState.BLANK
                && !ReworkedContractData.isReworked(contractStack)
                && !ContractData.isCollectorTrap(contractStack)
                && !ContractData.isCollectorDeathDebt(contractStack);
        // For example, clicking a wall's north face with a blank contract passes, while clicking
        // the top face fails.
        Direction clickedFace = context.m_43719_();
        // Blank and unsigned contracts go on walls; the rest lie on top of a block.
        if ((blankContract || reworkedUnsigned) ? clickedFace.m_122434_() == Direction.Axis.Y : clickedFace != Direction.UP) {
            return InteractionResult.FAIL;
        }

        BlockPos supportPos = context.m_8083_();
        // Wall forms use the cell beside the clicked face. Other forms use the cell above the
        // support, which is the same cell, since their face must be UP.
        BlockPos placePos = reworkedUnsigned || blankContract
                ? supportPos.m_121945_(clickedFace)
                : supportPos.m_7494_();
        // The target cell must pass the replace check, and the support must pass its check for the
        // clicked face.
        if (!level.m_8055_(placePos).m_247087_()) {
            return InteractionResult.FAIL;
        }

        if (!level.m_8055_(supportPos).m_60783_(level, supportPos, clickedFace)) {
            return InteractionResult.FAIL;
        }

        // Without a player, for example when the use comes from something else, the permission
        // check is skipped.
        if (player != null && !level.m_7966_(player, placePos)) {
            return InteractionResult.FAIL;
        }

        // The client stops here with success; placement and consuming the item happen only on the
        // server.
        if (level.m_5776_()) {
            return InteractionResult.SUCCESS;
        }

        BlockState placeState = ModBlocks.CONTRACT_BLOCK.get()
                .m_49966_()
                .m_61124_(ContractBlock.FACING, reworkedUnsigned || blankContract ? clickedFace : Direction.UP);
        // If the level refuses the block, nothing is consumed.
        boolean placed = level.m_7731_(placePos, placeState, 3);
        if (!placed) {
            return InteractionResult.FAIL;
        }

        BlockEntity blockEntity = level.m_7702_(placePos);
        if (blockEntity instanceof ContractBlockEntity contractBlockEntity) {
            // The block entity gets a copy sized to one, so it holds exactly one contract whatever
            // the stack count. The held stack shrinks by one unless a player is present with the
            // abilities flag set.
            ItemStack placedContract = contractStack.m_41777_();
            placedContract.m_41764_(1);
            contractBlockEntity.setContractStack(placedContract);
            level.m_5594_(null, placePos, SoundEvents.f_12013_, SoundSource.BLOCKS, 0.7F, 1.15F);
            if (player == null || !player.m_150110_().f_35937_) {
                contractStack.m_41774_(1);
            }
            return InteractionResult.CONSUME;
        }

        // If no contract block entity appeared, the block is removed so no empty contract block is
        // left, and the item is not consumed.
        level.m_7471_(placePos, false);
        return InteractionResult.FAIL;
    }
}
