/*
 * Moves one int from server to client; decode reads back what encode wrote, and handle hands the
 * rebuilt record to the client code on the main thread.
 */
package com.nortevia.network.packet;

import com.nortevia.client.ClientPacketHandlers;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * The number of necromancy servants the player commands, for the servant HUD.
 */
public record NecromancyCountS2CPacket(int count) {
    public static void encode(NecromancyCountS2CPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130130_(packet.count());
    }

    /**
     * The read here must mirror the write in encode, since the count is the whole body and no
     * other field frames it.
     */
    public static NecromancyCountS2CPacket decode(FriendlyByteBuf buffer) {
        return new NecromancyCountS2CPacket(buffer.m_130242_());
    }

    /**
     * Netty calls this off the main thread, so the update is queued; the nested supplier only
     * reaches ClientPacketHandlers when running on the client.
     */
    public static void handle(NecromancyCountS2CPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientPacketHandlers.handleNecromancyCount(packet)));
        context.setPacketHandled(true);
    }
}
