/*
 * Sends one ray segment from server to client for ClientPacketHandlers.handleFluxRayLine. The
 * segment carries an id, a segment index, start and end vectors, a duration, a width and a spell
 * id. There is no compact constructor, so values pass through unclamped. The three shorter
 * constructors fill defaults: id 0, segment 0, duration 4, width 1.0 and an empty spell id. encode
 * and decode must keep one field order: id, index, start, end, duration, width, spell id.
 */
package com.nortevia.network.packet;

import com.nortevia.client.ClientPacketHandlers;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record FluxRayLineS2CPacket(long rayId,
                                   int segmentIndex,
                                   Vec3 start,
                                   Vec3 end,
                                   int durationTicks,
                                   double width,
                                   String spellId) {
    public FluxRayLineS2CPacket(Vec3 start, Vec3 end) {
        // Defaults the duration to 4 ticks, the width to 1.0 and the spell id to empty.
        this(0L, 0, start, end, 4, 1.0D, "");
    }

    public FluxRayLineS2CPacket(Vec3 start, Vec3 end, int durationTicks) {
        // Same defaults except the caller supplies the duration.
        this(0L, 0, start, end, durationTicks, 1.0D, "");
    }

    public FluxRayLineS2CPacket(long rayId, int segmentIndex, Vec3 start, Vec3 end, int durationTicks) {
        // Only the width and spell id take defaults here.
        this(rayId, segmentIndex, start, end, durationTicks, 1.0D, "");
    }


    public static void encode(FluxRayLineS2CPacket packet, FriendlyByteBuf buffer) {
        // The id goes out as a fixed long, and decode reads it with readLong.
        buffer.writeLong(packet.rayId);
        buffer.m_130130_(packet.segmentIndex);
        buffer.writeDouble(packet.start.f_82479_);
        buffer.writeDouble(packet.start.f_82480_);
        buffer.writeDouble(packet.start.f_82481_);
        buffer.writeDouble(packet.end.f_82479_);
        buffer.writeDouble(packet.end.f_82480_);
        buffer.writeDouble(packet.end.f_82481_);
        buffer.m_130130_(packet.durationTicks);
        buffer.writeDouble(packet.width);
        // A null spell id is sent as an empty string, so the decoded packet never holds null. The
        // 256 limit matches the limit passed when reading.
        buffer.m_130072_(packet.spellId == null ? "" : packet.spellId, 256);
    }

    public static FluxRayLineS2CPacket decode(FriendlyByteBuf buffer) {
        // Arguments are evaluated left to right, so each read lines up with the write order in
        // encode.
        return new FluxRayLineS2CPacket(
                buffer.readLong(),
                buffer.m_130242_(),
                new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()),
                new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()),
                buffer.m_130242_(),
                buffer.readDouble(),
                buffer.m_130136_(256)
        );
    }

    public static void handle(FluxRayLineS2CPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
                Dist.CLIENT,
                () -> () -> ClientPacketHandlers.handleFluxRayLine(packet)));
        context.setPacketHandled(true);
    }
}
