/*
 * Sends a single tick count that ClientPacketHandlers.handleHeartHudPulse receives on the client's
 * main thread.
 */
package com.nortevia.network.packet;

import com.nortevia.client.ClientPacketHandlers;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Makes the client's heart HUD pulse for the given number of ticks.
 */
public record HeartHudPulseS2CPacket(int ticks) {
    public static void encode(HeartHudPulseS2CPacket packet, FriendlyByteBuf buffer) {
        // Written with m_130130_, which decode pairs with m_130242_. Both sides must use the
        // matching pair.
        buffer.m_130130_(packet.ticks());
    }

    public static HeartHudPulseS2CPacket decode(FriendlyByteBuf buffer) {
        // Reads the one int, with no range check here.
        return new HeartHudPulseS2CPacket(buffer.m_130242_());
    }

    public static void handle(HeartHudPulseS2CPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // Runs only on Dist.CLIENT, deferred from the network thread to the main thread.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientPacketHandlers.handleHeartHudPulse(packet)));
        context.setPacketHandled(true);
    }
}
