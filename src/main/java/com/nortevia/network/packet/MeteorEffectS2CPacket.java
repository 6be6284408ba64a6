/*
 * Sends the ritual position and the target position to the client for its meteor effect. Both use
 * the same BlockPos writer and are read back in order, so swapping the two reads would swap source
 * and target without any error. handle runs the client handler on the main thread, on the client
 * only.
 */
package com.nortevia.network.packet;

import com.nortevia.client.ClientPacketHandlers;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record MeteorEffectS2CPacket(BlockPos ritualPos, BlockPos targetPos) {
    public static void encode(MeteorEffectS2CPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130064_(packet.ritualPos());
        buffer.m_130064_(packet.targetPos());
    }

    public static MeteorEffectS2CPacket decode(FriendlyByteBuf buffer) {
        return new MeteorEffectS2CPacket(buffer.m_130135_(), buffer.m_130135_());
    }

    public static void handle(MeteorEffectS2CPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // Queued so the handler runs on the main thread rather than the network thread.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientPacketHandlers.handleMeteorEffect(packet)));
        context.setPacketHandled(true);
    }
}
