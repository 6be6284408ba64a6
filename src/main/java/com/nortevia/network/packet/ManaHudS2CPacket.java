/*
 * Pushes mana, max mana, a change amount and an overdose flag to the client for its mana HUD. The
 * three ints and the boolean must stay in the same order in encode and decode, since nothing in
 * the bytes marks which field is which. handle runs the client handler on the main thread, on the
 * client side only.
 */
package com.nortevia.network.packet;

import com.nortevia.client.ClientPacketHandlers;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record ManaHudS2CPacket(int mana, int maxMana, int delta, boolean manaOverdose) {
    public static void encode(ManaHudS2CPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130130_(packet.mana());
        buffer.m_130130_(packet.maxMana());
        buffer.m_130130_(packet.delta());
        buffer.writeBoolean(packet.manaOverdose());
    }

    public static ManaHudS2CPacket decode(FriendlyByteBuf buffer) {
        // Reads mirror the writes: mana, maxMana, delta, then the flag.
        return new ManaHudS2CPacket(
            buffer.m_130242_(),
            buffer.m_130242_(),
            buffer.m_130242_(),
            buffer.readBoolean()
        );
    }

    public static void handle(ManaHudS2CPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // The double supplier keeps the client-only class from loading on a server.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientPacketHandlers.handleManaHud(packet)));
        context.setPacketHandled(true);
    }
}
