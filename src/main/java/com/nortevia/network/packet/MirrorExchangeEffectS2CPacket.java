package com.nortevia.network.packet;

import com.nortevia.client.ClientPacketHandlers;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Tells nearby clients to start the visual of the mirror exchange ritual at its focus block; the client
 *  centres the effect on that block.
 */
public record MirrorExchangeEffectS2CPacket(BlockPos focusPos) {
    /**
     * The focus block is the only field. Decode reads it back with the paired call, so change the
     * two together.
     */
    public static void encode(MirrorExchangeEffectS2CPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130064_(packet.focusPos());
    }

    public static MirrorExchangeEffectS2CPacket decode(FriendlyByteBuf buffer) {
        return new MirrorExchangeEffectS2CPacket(buffer.m_130135_());
    }

    public static void handle(MirrorExchangeEffectS2CPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // This runs on the main thread, and only on a client, so a dedicated server never loads
        // the client handlers.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientPacketHandlers.handleMirrorExchangeEffect(packet)));
        context.setPacketHandled(true);
    }
}
