/*
 * Sends one Vec3 from server to client for ClientPacketHandlers.handleHollowAngelGaze. encode
 * writes the vector's three fields as doubles, and decode feeds three doubles to new Vec3 in that
 * same order.
 */
package com.nortevia.network.packet;

import com.nortevia.client.ClientPacketHandlers;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record HollowAngelGazeS2CPacket(Vec3 position) {
    public static void encode(HollowAngelGazeS2CPacket packet, FriendlyByteBuf buffer) {
        buffer.writeDouble(packet.position().f_82479_);
        buffer.writeDouble(packet.position().f_82480_);
        buffer.writeDouble(packet.position().f_82481_);
    }

    public static HollowAngelGazeS2CPacket decode(FriendlyByteBuf buffer) {
        return new HollowAngelGazeS2CPacket(new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()));
    }

    public static void handle(HollowAngelGazeS2CPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // The client handler runs only on the client dist and only from the queued work, not on
        // the network thread.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientPacketHandlers.handleHollowAngelGaze(packet)));
        // Marked handled right after queuing, before the queued work has run.
        context.setPacketHandled(true);
    }
}
