/*
 * Carries a bolt's endpoints and seed from server to client. encode writes start, end and seed;
 * decode rebuilds them in that order; and handle queues ClientPacketHandlers.handleDomeLightning
 * on the client's main thread. The whole record arrives unchanged, so the seed the client receives
 * is exactly the one the server put in.
 */
package com.nortevia.network.packet;

import com.nortevia.client.ClientPacketHandlers;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * A defence-dome lightning bolt from a star on the dome to a mob, with the random seed
 * that shapes the client's bolt.
 */
public record DomeLightningS2CPacket(Vec3 start, Vec3 end, long seed) {
    /**
     * Layout: six doubles, start then end, followed by an 8-byte long, 56 bytes in all. The seed
     * must stay last because decode reads it last.
     */
    public static void encode(DomeLightningS2CPacket packet, FriendlyByteBuf buffer) {
        buffer.writeDouble(packet.start().f_82479_);
        buffer.writeDouble(packet.start().f_82480_);
        buffer.writeDouble(packet.start().f_82481_);
        buffer.writeDouble(packet.end().f_82479_);
        buffer.writeDouble(packet.end().f_82480_);
        buffer.writeDouble(packet.end().f_82481_);
        buffer.writeLong(packet.seed());
    }

    public static DomeLightningS2CPacket decode(FriendlyByteBuf buffer) {
        // Arguments evaluate left to right, so the first three doubles become start, the next
        // three become end, and readLong takes the trailing seed.
        return new DomeLightningS2CPacket(
                new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()),
                new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()),
                buffer.readLong()
        );
    }

    public static void handle(DomeLightningS2CPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // Runs only on Dist.CLIENT, after being moved off the network thread.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientPacketHandlers.handleDomeLightning(packet)));
        context.setPacketHandled(true);
    }
}
