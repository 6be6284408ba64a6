/*
 * Sends one Vec3 from server to client for ClientPacketHandlers.handleHollowAngelShockwave. The
 * layout matches the gaze packet: three doubles written in field order and passed back to new Vec3
 * in the same order.
 */
package com.nortevia.network.packet;

import com.nortevia.client.ClientPacketHandlers;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record HollowAngelShockwaveS2CPacket(Vec3 position) {
    public static void encode(HollowAngelShockwaveS2CPacket packet, FriendlyByteBuf buffer) {
        buffer.writeDouble(packet.position().f_82479_);
        buffer.writeDouble(packet.position().f_82480_);
        buffer.writeDouble(packet.position().f_82481_);
    }

    public static HollowAngelShockwaveS2CPacket decode(FriendlyByteBuf buffer) {
        // The three reads run left to right, matching the write order in encode.
        return new HollowAngelShockwaveS2CPacket(new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()));
    }

    public static void handle(HollowAngelShockwaveS2CPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // Queued rather than run inline, and DistExecutor skips the client call entirely when not
        // on the client dist.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientPacketHandlers.handleHollowAngelShockwave(packet)));
        context.setPacketHandled(true);
    }
}
