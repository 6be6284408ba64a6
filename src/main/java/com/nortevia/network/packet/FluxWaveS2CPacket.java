/*
 * Streams the state of one moving flux wave to clients: an id, two vectors, four doubles, two ints
 * and a spell id. encode and decode walk the same fixed sequence, so each field must be written
 * and read at the same position. handle forwards the rebuilt record to
 * ClientPacketHandlers.handleFluxWave on the client's main thread. A null spellId never reaches
 * the client: it is sent as the empty string.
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
 * One update of a travelling flux wave: its id, origin and heading, its shape, how far it
 * has run, and the spell it belongs to (empty when none). The same values drive the visual and
 * its sound.
 */
public record FluxWaveS2CPacket(long waveId, Vec3 origin, Vec3 direction, double amplitude, double maxDistance, double startDistance, double currentDistance, int frequency, int periodTicks, String spellId) {
    /**
     * Order on the wire: waveId, origin, direction, amplitude, maxDistance, startDistance,
     * currentDistance, frequency, periodTicks, spellId. The first eleven values take 88 bytes, and
     * the ints and string follow.
     */
    public static void encode(FluxWaveS2CPacket packet, FriendlyByteBuf buffer) {
        buffer.writeLong(packet.waveId());
        buffer.writeDouble(packet.origin().f_82479_);
        buffer.writeDouble(packet.origin().f_82480_);
        buffer.writeDouble(packet.origin().f_82481_);
        buffer.writeDouble(packet.direction().f_82479_);
        buffer.writeDouble(packet.direction().f_82480_);
        buffer.writeDouble(packet.direction().f_82481_);
        buffer.writeDouble(packet.amplitude());
        buffer.writeDouble(packet.maxDistance());
        buffer.writeDouble(packet.startDistance());
        buffer.writeDouble(packet.currentDistance());
        // frequency and periodTicks go through m_130130_ and are read back with m_130242_. Both
        // sides must change together if either call changes.
        buffer.m_130130_(packet.frequency());
        buffer.m_130130_(packet.periodTicks());
        // A null spellId becomes the empty string, so decode always yields a non-null value. The
        // 256 limit is passed on both sides.
        buffer.m_130072_(packet.spellId() == null ? "" : packet.spellId(), 256);
    }

    public static FluxWaveS2CPacket decode(FriendlyByteBuf buffer) {
        // Argument evaluation is left to right, so each read here takes the value encode wrote at
        // the same position, ending with the spell id read under the same 256 limit.
        return new FluxWaveS2CPacket(
                buffer.readLong(),
                new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()),
                new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()),
                buffer.readDouble(),
                buffer.readDouble(),
                buffer.readDouble(),
                buffer.readDouble(),
                buffer.m_130242_(),
                buffer.m_130242_(),
                buffer.m_130136_(256)
        );
    }

    public static void handle(FluxWaveS2CPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // Queued off the network thread and run only on Dist.CLIENT, so client classes stay
        // unloaded on a server.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientPacketHandlers.handleFluxWave(packet)));
        context.setPacketHandled(true);
    }
}
