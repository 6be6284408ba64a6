/*
 * Tells the client a teleport ritual has started at a focus position with a given shape size. It
 * uses the same wire layout as RitualStartPacket but goes to its own client handler. decode reads
 * the position, then the int, in encode's order. handle runs that handler on the main thread, only
 * on the client dist.
 */
package com.nortevia.network.packet;

import com.nortevia.client.ClientPacketHandlers;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record TeleportRitualStartPacket(BlockPos focusPos, int shapeSize) {
    public static void encode(TeleportRitualStartPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130064_(packet.focusPos());
        buffer.writeInt(packet.shapeSize());
    }

    public static TeleportRitualStartPacket decode(FriendlyByteBuf buffer) {
        return new TeleportRitualStartPacket(buffer.m_130135_(), buffer.readInt());
    }

    public static void handle(TeleportRitualStartPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientPacketHandlers.handleTeleportRitualStart(packet)));
        context.setPacketHandled(true);
    }
}
