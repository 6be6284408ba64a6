/*
 * Sends the server's success or failure for one ritual invocation to the client, keyed by focus
 * position and invocation id. encode writes the position, then the id, then the flag. decode reads
 * them in that same order. handle runs the client verdict handler on the main thread, and only on
 * the client dist.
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
 * Server verdict for a ritual invocation.
 */
public record RitualInvocationVerdictS2CPacket(BlockPos focusPos, long invocationId, boolean success) {
    public static void encode(RitualInvocationVerdictS2CPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130064_(packet.focusPos());
        buffer.writeLong(packet.invocationId());
        buffer.writeBoolean(packet.success());
    }

    public static RitualInvocationVerdictS2CPacket decode(FriendlyByteBuf buffer) {
        // Constructor arguments are evaluated left to right, so the three reads follow encode's
        // write order.
        return new RitualInvocationVerdictS2CPacket(buffer.m_130135_(), buffer.readLong(), buffer.readBoolean());
    }

    public static void handle(RitualInvocationVerdictS2CPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientPacketHandlers.handleRitualInvocationVerdict(packet)));
        context.setPacketHandled(true);
    }
}
