/*
 * Sends an activation shape from server to client for
 * ClientPacketHandlers.handleFluxSelfActivation. The shape is an origin, a direction, a length, a
 * width, a sphere flag, a radius and a spell id. The compact constructor fills nulls and clamps
 * every numeric field, and decode passes through it again. encode writes the fields in declaration
 * order, which decode's argument order mirrors.
 */
package com.nortevia.network.packet;

import com.nortevia.client.ClientPacketHandlers;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record FluxSelfActivationS2CPacket(Vec3 origin,
                                          Vec3 direction,
                                          int length,
                                          int width,
                                          boolean sphere,
                                          double radius,
                                          String spellId) {
    public FluxSelfActivationS2CPacket {
        // A null origin becomes Vec3.f_82478_.
        origin = origin == null ? Vec3.f_82478_ : origin;
        // A null direction, or one whose m_82556_() is below 1.0E-8, becomes (0, 1, 0); any other
        // direction is replaced by its m_82541_() result.
        direction = direction == null || direction.m_82556_() < 1.0E-8D ? new Vec3(0.0D, 1.0D, 0.0D) : direction.m_82541_();
        // Length 1..7 and width 1..9: a length of 0 becomes 1, a width of 12 becomes 9.
        length = Math.max(1, Math.min(7, length));
        width = Math.max(1, Math.min(9, width));
        // Radius 0.75..9.0: 0.2 becomes 0.75, 15 becomes 9.0.
        radius = Math.max(0.75D, Math.min(9.0D, radius));
        // Turning null into an empty string here lets encode write spellId without its own null
        // check.
        spellId = spellId == null ? "" : spellId;
    }

    public static void encode(FluxSelfActivationS2CPacket packet, FriendlyByteBuf buffer) {
        buffer.writeDouble(packet.origin.f_82479_);
        buffer.writeDouble(packet.origin.f_82480_);
        buffer.writeDouble(packet.origin.f_82481_);
        buffer.writeDouble(packet.direction.f_82479_);
        buffer.writeDouble(packet.direction.f_82480_);
        buffer.writeDouble(packet.direction.f_82481_);
        buffer.m_130130_(packet.length);
        buffer.m_130130_(packet.width);
        // Sent as a flag whether or not the radius is used; decode reads it before the radius.
        buffer.writeBoolean(packet.sphere);
        buffer.writeDouble(packet.radius);
        buffer.m_130072_(packet.spellId, 256);
    }

    public static FluxSelfActivationS2CPacket decode(FriendlyByteBuf buffer) {
        return new FluxSelfActivationS2CPacket(
                new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()),
                new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()),
                buffer.m_130242_(),
                buffer.m_130242_(),
                buffer.readBoolean(),
                buffer.readDouble(),
                buffer.m_130136_(256)
        );
    }

    public static void handle(FluxSelfActivationS2CPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
                Dist.CLIENT,
                () -> () -> ClientPacketHandlers.handleFluxSelfActivation(packet)));
        context.setPacketHandled(true);
    }
}
