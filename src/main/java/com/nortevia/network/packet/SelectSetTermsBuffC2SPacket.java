/*
 * Lets a client pick a buff for a set_terms contract, either one placed in a contract block or one
 * held by the player, and then reopens the rite book. handle first rejects names not in
 * SET_TERMS_BUFFS. It then tries the block at sourcePos and falls back to the held stack when that
 * attempt returns false. Both paths need a reworked, unsigned, unbroken contract of kind
 * set_terms. Both apply the buff with the stack's stored strength and send an
 * OpenRiteBookS2CPacket with fresh pages.
 */
package com.nortevia.network.packet;

import com.nortevia.block.entity.ContractBlockEntity;
import com.nortevia.contract.ContractPresentation;
import com.nortevia.contract.ReworkedContractData;
import com.nortevia.network.IModeNetworking;

import java.util.Arrays;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;

public record SelectSetTermsBuffC2SPacket(String buff, BlockPos sourcePos) {
    public static void encode(SelectSetTermsBuffC2SPacket packet, FriendlyByteBuf buffer) {
        // The 64 here must match the 64 decode passes to m_130136_. sourcePos is optional, so a
        // boolean flag goes ahead of it and tells decode whether a position follows.
        buffer.m_130072_(packet.buff(), 64);
        buffer.writeBoolean(packet.sourcePos() != null);
        if (packet.sourcePos() != null) {
            buffer.m_130064_(packet.sourcePos());
        }
    }

    public static SelectSetTermsBuffC2SPacket decode(FriendlyByteBuf buffer) {
        String buff = buffer.m_130136_(64);
        BlockPos sourcePos = buffer.readBoolean() ? buffer.m_130135_() : null;
        return new SelectSetTermsBuffC2SPacket(buff, sourcePos);
    }

    public static void handle(SelectSetTermsBuffC2SPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // The buff name comes from the client, so it is checked against the allowed list on
            // the server before anything changes.
            if (player == null || !isAllowedBuff(packet.buff())) return;

            // If the placed contract cannot be used, for example because it is too far, empty, or
            // not eligible, the held contract is tried instead.
            if (packet.sourcePos() != null && updatePlacedContract(player, packet.sourcePos(), packet.buff())) {
                return;
            }

            updateHeldContract(player, packet.buff());
        });
        context.setPacketHandled(true);
    }

    private static boolean updatePlacedContract(ServerPlayer player, BlockPos pos, String buff) {
        // The value is measured to the block's center (+0.5 on each axis). Above 64.0 the placed
        // path gives up and returns false.
        if (player.m_20275_(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5) > 64.0) return false;
        if (!(player.m_9236_().m_7702_(pos) instanceof ContractBlockEntity contractBlockEntity) || !contractBlockEntity.hasContract()) {
            return false;
        }

        ItemStack stack = contractBlockEntity.getContractStack();
        if (!canSelectSetTerms(stack)) return false;

        // The stored strength is floored at 1. For example, a stored 0 or a missing value gives 1,
        // and a stored 3 stays 3.
        int strength = Math.max(1, stack.m_41784_().m_128451_("iModeSetTermsStrength"));
        ReworkedContractData.prepareSetTerms(stack, strength, buff);
        // The stack changed by prepareSetTerms is set back on the block entity.
        contractBlockEntity.setContractStack(stack);
        // Unlike the held path, the pages are built with the block position.
        IModeNetworking.sendToPlayer(player, new OpenRiteBookS2CPacket(stack.m_41786_(), ContractPresentation.createPages(stack, pos)));
        return true;
    }

    private static boolean updateHeldContract(ServerPlayer player, String buff) {
        // Hands are tried in InteractionHand.values() order, and only the first eligible stack is
        // changed.
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack stack = player.m_21120_(hand);
            if (!canSelectSetTerms(stack)) continue;

            int strength = Math.max(1, stack.m_41784_().m_128451_("iModeSetTermsStrength"));
            ReworkedContractData.prepareSetTerms(stack, strength, buff);
            IModeNetworking.sendToPlayer(player, new OpenRiteBookS2CPacket(stack.m_41786_(), ContractPresentation.createPages(stack)));
            return true;
        }
        return false;
    }

    private static boolean canSelectSetTerms(ItemStack stack) {
        return ReworkedContractData.isReworked(stack)
                && !ReworkedContractData.isSigned(stack)
                && !ReworkedContractData.isBroken(stack)
                && "set_terms".equals(ReworkedContractData.getKind(stack));
    }

    private static boolean isAllowedBuff(String buff) {
        // Rejects null and any name outside SET_TERMS_BUFFS.
        return buff != null && Arrays.asList(ReworkedContractData.SET_TERMS_BUFFS).contains(buff);
    }
}
