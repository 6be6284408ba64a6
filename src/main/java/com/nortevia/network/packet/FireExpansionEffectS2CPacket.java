package com.nortevia.network.packet;

import com.nortevia.client.ClientPacketHandlers;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Tells nearby clients to start the visual of the fire expansion ritual at its focus block; the client
 *  centres the effect on that block.
 */
public record FireExpansionEffectS2CPacket(BlockPos focusPos) {
    /**
     * The focus block is the only field. Decode reads it back with the paired call, so change both
     * together.
     */
    public static void encode(FireExpansionEffectS2CPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130064_(packet.focusPos());
    }

    public static FireExpansionEffectS2CPacket decode(FriendlyByteBuf buffer) {
        return new FireExpansionEffectS2CPacket(buffer.m_130135_());
    }

    public static void handle(FireExpansionEffectS2CPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // This runs on the main thread, and only on a client, so a dedicated server never loads
        // the client handlers.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientPacketHandlers.handleFireExpansionEffect(packet)));
        context.setPacketHandled(true);
    }
}
