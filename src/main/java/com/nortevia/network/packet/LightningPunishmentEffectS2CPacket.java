/*
 * Sends a ritual block position and a target UUID to the client, which hands them to its lightning
 * punishment handler. The position is written before the UUID and decode reads them back in that
 * order. handle queues the client call on the main thread and runs it only on the client.
 */
package com.nortevia.network.packet;

import com.nortevia.client.ClientPacketHandlers;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record LightningPunishmentEffectS2CPacket(BlockPos ritualPos, UUID targetId) {
    public static void encode(LightningPunishmentEffectS2CPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130064_(packet.ritualPos());
        // The UUID travels as is; decode does no lookup of any entity it might name.
        buffer.m_130077_(packet.targetId());
    }

    public static LightningPunishmentEffectS2CPacket decode(FriendlyByteBuf buffer) {
        return new LightningPunishmentEffectS2CPacket(buffer.m_130135_(), buffer.m_130259_());
    }

    public static void handle(LightningPunishmentEffectS2CPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // The inner supplier keeps ClientPacketHandlers out of the dedicated server.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientPacketHandlers.handleLightningPunishmentEffect(packet)));
        context.setPacketHandled(true);
    }
}
