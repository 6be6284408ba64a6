/*
 * Tells the client whether an entity, given by its network id, is raised and which body type it
 * has. The values go straight to NecromancyClientVisuals.update on the client thread. Fields
 * travel as entity id, flag, then string, in both encode and decode.
 */
package com.nortevia.network.packet;

import com.nortevia.client.NecromancyClientVisuals;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record NecromancyVisualS2CPacket(int entityId, boolean raised, String bodyType) {
    public static void encode(NecromancyVisualS2CPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130130_(packet.entityId());
        buffer.writeBoolean(packet.raised());
        // A null body type is sent as the empty string, so the client gets an empty string rather
        // than null. Both sides cap the string at 64.
        buffer.m_130072_(packet.bodyType() == null ? "" : packet.bodyType(), 64);
    }

    public static NecromancyVisualS2CPacket decode(FriendlyByteBuf buffer) {
        // The 64 here must match the limit used in encode.
        return new NecromancyVisualS2CPacket(buffer.m_130242_(), buffer.readBoolean(), buffer.m_130136_(64));
    }

    public static void handle(NecromancyVisualS2CPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
            Dist.CLIENT,
            () -> () -> NecromancyClientVisuals.update(packet.entityId(), packet.raised(), packet.bodyType())
        ));
        context.setPacketHandled(true);
    }
}
