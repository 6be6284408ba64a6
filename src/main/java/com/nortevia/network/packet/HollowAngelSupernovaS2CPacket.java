/*
 * Sends one Vec3 from server to client so the client can run its supernova handling at that point.
 * encode writes three doubles and decode reads them back in the same order into the Vec3
 * constructor, so the two methods must change together. handle queues the client call on the main
 * thread and runs it only on the client distribution.
 */
package com.nortevia.network.packet;

import com.nortevia.client.ClientPacketHandlers;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record HollowAngelSupernovaS2CPacket(Vec3 position) {
    public static void encode(HollowAngelSupernovaS2CPacket packet, FriendlyByteBuf buffer) {
        // The three components are fixed-size doubles, 24 bytes in all, with no length prefix or
        // tag, so the reader relies on order alone.
        buffer.writeDouble(packet.position().f_82479_);
        buffer.writeDouble(packet.position().f_82480_);
        buffer.writeDouble(packet.position().f_82481_);
    }

    public static HollowAngelSupernovaS2CPacket decode(FriendlyByteBuf buffer) {
        return new HollowAngelSupernovaS2CPacket(new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()));
    }

    public static void handle(HollowAngelSupernovaS2CPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // The nested supplier keeps ClientPacketHandlers from being loaded on a dedicated server,
        // where the client distribution check fails.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientPacketHandlers.handleHollowAngelSupernova(packet)));
        context.setPacketHandled(true);
    }
}
