package com.nortevia.network.packet;

import com.nortevia.client.ClientPacketHandlers;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Tells nearby clients to start the visual of the bone dome ritual at its focus block; the client
 *  centres the effect on that block.
 */
public record BoneDomeEffectS2CPacket(BlockPos focusPos) {
    public static void encode(BoneDomeEffectS2CPacket packet, FriendlyByteBuf buffer) {
        // The only field; decode reads the same position back.
        buffer.m_130064_(packet.focusPos());
    }

    public static BoneDomeEffectS2CPacket decode(FriendlyByteBuf buffer) {
        return new BoneDomeEffectS2CPacket(buffer.m_130135_());
    }

    public static void handle(BoneDomeEffectS2CPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // Queued to the main thread and run only on a client, so a server never loads the client
        // handler.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientPacketHandlers.handleBoneDomeEffect(packet)));
        context.setPacketHandled(true);
    }
}
