/*
 * Sends a hover text and how many ticks to show it to clients, where
 * ClientPacketHandlers.handleWitchSightHover runs only on the client side.
 */
package com.nortevia.network.packet;

import com.nortevia.client.ClientPacketHandlers;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record WitchSightHoverS2CPacket(String text, int durationTicks) {

    /**
     * This constructor runs both when the packet is built and when it is decoded, so received
     * values are clamped too. For example, 100 becomes 40, -5 becomes 0, and null text becomes
     * empty.
     */
    public WitchSightHoverS2CPacket {
        text = text == null ? "" : text;
        durationTicks = Math.max(0, Math.min(40, durationTicks));
    }

    public static void encode(WitchSightHoverS2CPacket msg, FriendlyByteBuf buf) {
        // The 96 here must match the 96 in decode.
        buf.m_130072_(msg.text(), 96);
        buf.m_130130_(msg.durationTicks());
    }

    public static WitchSightHoverS2CPacket decode(FriendlyByteBuf buf) {
        return new WitchSightHoverS2CPacket(buf.m_130136_(96), buf.m_130242_());
    }

    public static void handle(WitchSightHoverS2CPacket msg, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() ->
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientPacketHandlers.handleWitchSightHover(msg)));
        context.setPacketHandled(true);
    }
}
