/*
 * Tells the client to reveal an entity, given by id, for a number of ticks. The constructor raises
 * any duration below 1 to 1, so 0 or -5 becomes 1. decode builds through that constructor, so
 * received values get the same floor. handle queues the client handler on the main thread and runs
 * it only on the client dist.
 */
package com.nortevia.network.packet;

import com.nortevia.client.ClientPacketHandlers;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Asks the client to reveal the given entity for a limited number of ticks
 * (at least one).
 */
public record SpiritRevealS2CPacket(int entityId, int durationTicks) {
    public SpiritRevealS2CPacket {
        durationTicks = Math.max(1, durationTicks);
    }

    public static void encode(SpiritRevealS2CPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130130_(packet.entityId());
        buffer.m_130130_(packet.durationTicks());
    }

    public static SpiritRevealS2CPacket decode(FriendlyByteBuf buffer) {
        return new SpiritRevealS2CPacket(buffer.m_130242_(), buffer.m_130242_());
    }

    public static void handle(SpiritRevealS2CPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientPacketHandlers.handleSpiritReveal(packet)));
        context.setPacketHandled(true);
    }
}
