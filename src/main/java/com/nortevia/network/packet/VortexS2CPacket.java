/*
 * Tells clients to start or stop a vortex that has a UUID and a center position. Decode reads the
 * id, center and start flag in the order encode writes them. handle queues
 * ClientPacketHandlers.handleVortex so that it runs only on the client side.
 */
package com.nortevia.network.packet;

import com.nortevia.client.ClientPacketHandlers;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record VortexS2CPacket(UUID vortexId, BlockPos center, boolean start) {

    public static void encode(VortexS2CPacket msg, FriendlyByteBuf buf) {
        buf.m_130077_(msg.vortexId());
        buf.m_130064_(msg.center());
        buf.writeBoolean(msg.start());
    }

    public static VortexS2CPacket decode(FriendlyByteBuf buf) {
        return new VortexS2CPacket(buf.m_130259_(), buf.m_130135_(), buf.readBoolean());
    }

    public static void handle(VortexS2CPacket msg, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        // The nested supplier means ClientPacketHandlers is only reached when the code is running
        // on the client.
        context.enqueueWork(() ->
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientPacketHandlers.handleVortex(msg)));
        context.setPacketHandled(true);
    }
}
