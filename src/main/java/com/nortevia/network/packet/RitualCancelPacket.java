/*
 * Carries a single block position to clients: encode writes focusPos, decode rebuilds it, and
 * handle forwards the packet to the client cancel handler once the main thread picks it up.
 */
package com.nortevia.network.packet;

import com.nortevia.client.ClientPacketHandlers;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Tells clients that the ritual at a focus was cancelled, so its running effects stop there.
 */
public record RitualCancelPacket(BlockPos focusPos) {
    public static void encode(RitualCancelPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130064_(packet.focusPos());
    }

    public static RitualCancelPacket decode(FriendlyByteBuf buffer) {
        return new RitualCancelPacket(buffer.m_130135_());
    }

    /**
     * Queued to the main thread, skipped on a dedicated server by unsafeRunWhenOn, and marked
     * handled in both cases so the packet counts as consumed.
     */
    public static void handle(RitualCancelPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientPacketHandlers.handleRitualCancel(packet)));
        context.setPacketHandled(true);
    }
}
