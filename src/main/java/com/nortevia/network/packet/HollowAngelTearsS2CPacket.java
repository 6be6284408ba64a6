/*
 * Sends one Vec3 from server to client for its tears handling at that point. The three doubles are
 * written and read back in the same order, so encode and decode must change together. handle
 * defers the client handler to the main thread and runs it only on the client distribution.
 */
package com.nortevia.network.packet;

import com.nortevia.client.ClientPacketHandlers;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record HollowAngelTearsS2CPacket(Vec3 position) {
    public static void encode(HollowAngelTearsS2CPacket packet, FriendlyByteBuf buffer) {
        buffer.writeDouble(packet.position().f_82479_);
        buffer.writeDouble(packet.position().f_82480_);
        buffer.writeDouble(packet.position().f_82481_);
    }

    public static HollowAngelTearsS2CPacket decode(FriendlyByteBuf buffer) {
        // Arguments are evaluated left to right, so the reads come back in the order encode wrote
        // them.
        return new HollowAngelTearsS2CPacket(new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()));
    }

    public static void handle(HollowAngelTearsS2CPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // The double supplier keeps the client-only handler class from loading on a dedicated
        // server.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientPacketHandlers.handleHollowAngelTears(packet)));
        context.setPacketHandled(true);
    }
}
