/*
 * The state crosses the wire as one boolean. handle queues work on the main thread that runs
 * ClientPacketHandlers.handleColdFeetState only on the client dist, then marks the packet handled.
 */
package com.nortevia.network.packet;

import com.nortevia.client.ClientPacketHandlers;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Whether the player's cold feet spell is active, mirrored into the client player's data.
 */
public record ColdFeetStateS2CPacket(boolean active) {
    public static void encode(ColdFeetStateS2CPacket packet, FriendlyByteBuf buffer) {
        buffer.writeBoolean(packet.active());
    }

    public static ColdFeetStateS2CPacket decode(FriendlyByteBuf buffer) {
        return new ColdFeetStateS2CPacket(buffer.readBoolean());
    }

    public static void handle(ColdFeetStateS2CPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // The nested supplier keeps the client handler from being loaded on a dedicated server.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientPacketHandlers.handleColdFeetState(packet)));
        context.setPacketHandled(true);
    }
}
