/*
 * Sends a scan center and radius from server to client for
 * ClientPacketHandlers.handleFluxScanArea. The compact constructor normalises both values, and
 * decode reuses it, so the client sees the same limits the server applied. The wire format is the
 * position followed by the radius.
 */
package com.nortevia.network.packet;

import com.nortevia.client.ClientPacketHandlers;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record FluxScanAreaS2CPacket(BlockPos center,
        int radius) {
    public FluxScanAreaS2CPacket {
        // A null center becomes BlockPos.f_121853_; otherwise center.m_7949_() is stored.
        center = center == null ? BlockPos.f_121853_ : center.m_7949_();
        // Clamps into 1..25: 0 becomes 1, 40 becomes 25.
        radius = Math.max(1, Math.min(25, radius));
    }

    public static void encode(FluxScanAreaS2CPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130064_(packet.center());
        buffer.m_130130_(packet.radius());
    }

    public static FluxScanAreaS2CPacket decode(FriendlyByteBuf buffer) {
        return new FluxScanAreaS2CPacket(buffer.m_130135_(), buffer.m_130242_());
    }

    public static void handle(FluxScanAreaS2CPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
                Dist.CLIENT,
                () -> () -> ClientPacketHandlers.handleFluxScanArea(packet)));
        context.setPacketHandled(true);
    }
}
