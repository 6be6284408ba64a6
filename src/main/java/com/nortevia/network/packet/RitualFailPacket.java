/*
 * Tells the client that a ritual failed at a focus position, with a failure type and a severity,
 * for its failure handling. The position is written first and the two enums follow. Each enum is
 * read back by passing its class, in the same order. handle runs the client handler on the main
 * thread, on the client side only.
 */
package com.nortevia.network.packet;

import com.nortevia.client.ClientPacketHandlers;
import com.nortevia.ritual.RitualFailureSeverity;
import com.nortevia.ritual.RitualFailureType;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record RitualFailPacket(BlockPos focusPos, RitualFailureType type, RitualFailureSeverity severity) {
    public static void encode(RitualFailPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130064_(packet.focusPos());
        // Each enum is read back against the class given in decode, so type and severity must keep
        // this order; swapped reads would decode each value against the wrong enum.
        buffer.m_130068_(packet.type());
        buffer.m_130068_(packet.severity());
    }

    public static RitualFailPacket decode(FriendlyByteBuf buffer) {
        return new RitualFailPacket(
            buffer.m_130135_(),
            buffer.m_130066_(RitualFailureType.class),
            buffer.m_130066_(RitualFailureSeverity.class)
        );
    }

    public static void handle(RitualFailPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // The double supplier keeps the client-only handler off a dedicated server.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientPacketHandlers.handleRitualFail(packet)));
        context.setPacketHandled(true);
    }
}
