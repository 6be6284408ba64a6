/*
 * Describes a burst of spirit possession particles for the client: a kind, a position, a count, a
 * spread on each axis, and a speed. The compact constructor clamps every value except the
 * position. decode builds through that constructor, so values read from the buffer are clamped
 * again. handle passes the packet to the client handler on the main thread, only on the client
 * dist.
 */
package com.nortevia.network.packet;

import com.nortevia.client.ClientPacketHandlers;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Tells the client to spawn spirit possession particles. The packet only
 * carries the location and visual parameters, clamped to sane ranges.
 */
public record SpiritPossessionParticlesS2CPacket(Kind kind, double x, double y, double z,
                                                 int count, double xSpread, double ySpread,
                                                 double zSpread, double speed) {
    public SpiritPossessionParticlesS2CPacket {
        // A null kind falls back to SCULK_SOUL. count is held to 0..128, each spread to 0..8 and
        // speed to 0..1. For example, count 300 becomes 128 and speed -0.5 becomes 0.0.
        if (kind == null) kind = Kind.SCULK_SOUL;
        count = Math.max(0, Math.min(128, count));
        xSpread = Math.max(0.0D, Math.min(8.0D, xSpread));
        ySpread = Math.max(0.0D, Math.min(8.0D, ySpread));
        zSpread = Math.max(0.0D, Math.min(8.0D, zSpread));
        speed = Math.max(0.0D, Math.min(1.0D, speed));
    }

    public static void encode(SpiritPossessionParticlesS2CPacket packet, FriendlyByteBuf buffer) {
        // The write order here must match the argument order in decode: kind, x, y, z, count, the
        // three spreads, then speed.
        buffer.m_130068_(packet.kind());
        buffer.writeDouble(packet.x());
        buffer.writeDouble(packet.y());
        buffer.writeDouble(packet.z());
        buffer.m_130130_(packet.count());
        buffer.writeDouble(packet.xSpread());
        buffer.writeDouble(packet.ySpread());
        buffer.writeDouble(packet.zSpread());
        buffer.writeDouble(packet.speed());
    }

    public static SpiritPossessionParticlesS2CPacket decode(FriendlyByteBuf buffer) {
        return new SpiritPossessionParticlesS2CPacket(buffer.m_130066_(Kind.class),
                buffer.readDouble(), buffer.readDouble(), buffer.readDouble(),
                buffer.m_130242_(), buffer.readDouble(), buffer.readDouble(),
                buffer.readDouble(), buffer.readDouble());
    }

    public static void handle(SpiritPossessionParticlesS2CPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientPacketHandlers.handleSpiritPossessionParticles(packet)));
        context.setPacketHandled(true);
    }

    /**
     * SCULK_SOUL doubles as the default when a packet is built with a null kind.
     */
    public enum Kind {
        SCULK_SOUL,
        SOUL_FIRE_FLAME,
        WITCH,
        SOUL,
        PORTAL
    }
}
