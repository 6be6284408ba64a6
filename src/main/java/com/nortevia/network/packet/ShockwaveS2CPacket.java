/*
 * Sends a shockwave to clients as a flag byte followed by two vectors, 49 bytes in all. encode
 * writes holy, origin and then direction; decode reads them in that order, and handle queues the
 * client handler on the main thread. direction is sent as given, with no normalising on either
 * side.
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
 * Carries a knight's shockwave to nearby clients: holy or corrupted, its origin and its
 * horizontal heading, so each client can simulate the visual locally.
 */
public record ShockwaveS2CPacket(boolean holy, Vec3 origin, Vec3 direction) {
    /**
     * The boolean goes first, so decode must read it before any double, or every later value is
     * shifted by one byte.
     */
    public static void encode(ShockwaveS2CPacket packet, FriendlyByteBuf buffer) {
        buffer.writeBoolean(packet.holy());
        buffer.writeDouble(packet.origin().f_82479_);
        buffer.writeDouble(packet.origin().f_82480_);
        buffer.writeDouble(packet.origin().f_82481_);
        buffer.writeDouble(packet.direction().f_82479_);
        buffer.writeDouble(packet.direction().f_82480_);
        buffer.writeDouble(packet.direction().f_82481_);
    }

    /**
     * Arguments evaluate left to right: holy first, then origin's three doubles, then direction's
     * three, matching encode.
     */
    public static ShockwaveS2CPacket decode(FriendlyByteBuf buffer) {
        return new ShockwaveS2CPacket(
                buffer.readBoolean(),
                new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()),
                new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble())
        );
    }

    /**
     * The client handler runs on the main thread and only on a client; the packet is marked
     * handled right away.
     */
    public static void handle(ShockwaveS2CPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientPacketHandlers.handleShockwave(packet)));
        context.setPacketHandled(true);
    }
}
