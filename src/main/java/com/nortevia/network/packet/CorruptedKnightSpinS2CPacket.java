/*
 * Sends one point, the spin centre, as three doubles. handle passes the decoded record to
 * ClientPacketHandlers.handleCorruptedKnightSpin on the client's main thread.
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
 * Carries the centre of the corrupted knight's spin to nearby clients.
 */
public record CorruptedKnightSpinS2CPacket(Vec3 position) {
    /**
     * Writes 24 bytes in f_82479_, f_82480_, f_82481_ order. There is no target point, unlike the
     * other knight packets.
     */
    public static void encode(CorruptedKnightSpinS2CPacket packet, FriendlyByteBuf buffer) {
        buffer.writeDouble(packet.position().f_82479_);
        buffer.writeDouble(packet.position().f_82480_);
        buffer.writeDouble(packet.position().f_82481_);
    }

    public static CorruptedKnightSpinS2CPacket decode(FriendlyByteBuf buffer) {
        // The reads run left to right, matching encode's component order.
        return new CorruptedKnightSpinS2CPacket(new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()));
    }

    public static void handle(CorruptedKnightSpinS2CPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // Queued for the main thread and run only on Dist.CLIENT, so a server never loads
        // ClientPacketHandlers through this path.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientPacketHandlers.handleCorruptedKnightSpin(packet)));
        context.setPacketHandled(true);
    }
}
