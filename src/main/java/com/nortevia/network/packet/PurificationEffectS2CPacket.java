/*
 * Sends one Vec3 to the client so it can play its purification effect there. The three doubles
 * from effectPos are written and read back in the same order into the Vec3 constructor. handle
 * queues the client handler on the main thread and runs it only on the client distribution.
 */
package com.nortevia.network.packet;

import com.nortevia.client.ClientPacketHandlers;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record PurificationEffectS2CPacket(Vec3 effectPos) {
    public static void encode(PurificationEffectS2CPacket packet, FriendlyByteBuf buffer) {
        // Three fixed-size doubles with no prefix; the reader depends only on their order.
        buffer.writeDouble(packet.effectPos().f_82479_);
        buffer.writeDouble(packet.effectPos().f_82480_);
        buffer.writeDouble(packet.effectPos().f_82481_);
    }

    public static PurificationEffectS2CPacket decode(FriendlyByteBuf buffer) {
        return new PurificationEffectS2CPacket(new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()));
    }

    public static void handle(PurificationEffectS2CPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // The inner supplier keeps ClientPacketHandlers from loading on a dedicated server.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientPacketHandlers.handlePurificationEffect(packet)));
        context.setPacketHandled(true);
    }
}
