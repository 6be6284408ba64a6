/*
 * Sends one Vec3 from server to client for ClientPacketHandlers.handleContractVortex. encode
 * writes the vector's three fields as doubles, and decode passes three doubles to new Vec3 in the
 * same order, so the write order and the constructor's argument order must stay matched.
 */
package com.nortevia.network.packet;

import com.nortevia.client.ClientPacketHandlers;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record ContractVortexS2CPacket(Vec3 position) {
    public static void encode(ContractVortexS2CPacket packet, FriendlyByteBuf buffer) {
        buffer.writeDouble(packet.position().f_82479_);
        buffer.writeDouble(packet.position().f_82480_);
        buffer.writeDouble(packet.position().f_82481_);
    }

    public static ContractVortexS2CPacket decode(FriendlyByteBuf buffer) {
        return new ContractVortexS2CPacket(new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()));
    }

    public static void handle(ContractVortexS2CPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // DistExecutor runs the inner supplier only on the client dist, so a dedicated server
        // never calls into ClientPacketHandlers. The call is queued instead of run inline.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientPacketHandlers.handleContractVortex(packet)));
        context.setPacketHandled(true);
    }
}
