/*
 * Sends a grimoire's tag and the hand holding it to the client so it can update its copy of that
 * stack. encode writes the hand and then the tag. decode reads them in that order and replaces a
 * null tag with an empty one, so the handler never receives null. handle runs the client handler
 * on the main thread, only on the client dist.
 */
package com.nortevia.network.packet;

import com.nortevia.client.ClientPacketHandlers;

import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.InteractionHand;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record SyncGrimoireS2CPacket(InteractionHand hand, CompoundTag tag) {
    public static void encode(SyncGrimoireS2CPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130068_(packet.hand());
        buffer.m_130079_(packet.tag());
    }

    public static SyncGrimoireS2CPacket decode(FriendlyByteBuf buffer) {
        InteractionHand hand = buffer.m_130066_(InteractionHand.class);
        CompoundTag tag = buffer.m_130260_();
        return new SyncGrimoireS2CPacket(hand, tag == null ? new CompoundTag() : tag);
    }

    public static void handle(SyncGrimoireS2CPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientPacketHandlers.handleSyncGrimoire(packet)));
        context.setPacketHandled(true);
    }
}
