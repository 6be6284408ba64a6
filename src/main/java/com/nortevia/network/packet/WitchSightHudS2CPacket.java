/*
 * Sends a witch sight HUD duration in ticks to clients, where
 * ClientPacketHandlers.handleWitchSightHud runs only on the client side.
 */
package com.nortevia.network.packet;

import com.nortevia.client.ClientPacketHandlers;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record WitchSightHudS2CPacket(int durationTicks) {

    /**
     * Decode builds through this constructor, so the clamp to 0 through 1200 applies on both
     * sides. For example, 2000 becomes 1200 and -1 becomes 0.
     */
    public WitchSightHudS2CPacket {
        durationTicks = Math.max(0, Math.min(1200, durationTicks));
    }

    public static void encode(WitchSightHudS2CPacket msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.durationTicks());
    }

    public static WitchSightHudS2CPacket decode(FriendlyByteBuf buf) {
        return new WitchSightHudS2CPacket(buf.m_130242_());
    }

    public static void handle(WitchSightHudS2CPacket msg, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() ->
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientPacketHandlers.handleWitchSightHud(msg)));
        context.setPacketHandled(true);
    }
}
