/*
 * Tells the client a ritual has started at a focus position with a given shape size. The size is
 * sent as a full int with no range check. encode and decode use the same field order, position
 * first. handle defers the client handler to the main thread and runs it only on the client dist.
 */
package com.nortevia.network.packet;

import com.nortevia.client.ClientPacketHandlers;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record RitualStartPacket(BlockPos focusPos, int shapeSize) {
    public static void encode(RitualStartPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130064_(packet.focusPos());
        buffer.writeInt(packet.shapeSize());
    }

    public static RitualStartPacket decode(FriendlyByteBuf buffer) {
        return new RitualStartPacket(buffer.m_130135_(), buffer.readInt());
    }

    public static void handle(RitualStartPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientPacketHandlers.handleRitualStart(packet)));
        context.setPacketHandled(true);
    }
}
