/*
 * Sends a witch door portal's door position, facing and lifetime in ticks to clients. Decode reads
 * the three fields in encode's order. handle queues ClientPacketHandlers.handleWitchDoorPortal to
 * run only on the client side, and marks the packet handled either way.
 */
package com.nortevia.network.packet;

import com.nortevia.client.ClientPacketHandlers;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Unlike the witch sight packets, lifetimeTicks is not clamped, so whatever the sender gives
 * reaches the client handler unchanged.
 */
public record WitchDoorPortalS2CPacket(BlockPos doorPos, Direction facing, int lifetimeTicks) {

    public static void encode(WitchDoorPortalS2CPacket msg, FriendlyByteBuf buf) {
        buf.m_130064_(msg.doorPos());
        buf.m_130068_(msg.facing());
        buf.m_130130_(msg.lifetimeTicks());
    }

    public static WitchDoorPortalS2CPacket decode(FriendlyByteBuf buf) {
        return new WitchDoorPortalS2CPacket(buf.m_130135_(), buf.m_130066_(Direction.class), buf.m_130242_());
    }

    public static void handle(WitchDoorPortalS2CPacket msg, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() ->
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientPacketHandlers.handleWitchDoorPortal(msg)));
        context.setPacketHandled(true);
    }
}
