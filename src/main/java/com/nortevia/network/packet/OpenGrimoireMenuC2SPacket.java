/*
 * The client asks the server to open a grimoire spell menu for a hand. On the server thread,
 * handle tries the named hand first. If GrimoireItem.openSpellMenu returns false, it tries the
 * other hand once, and that second result is not checked.
 */
package com.nortevia.network.packet;

import com.nortevia.item.GrimoireItem;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraftforge.network.NetworkEvent;

public record OpenGrimoireMenuC2SPacket(InteractionHand hand) {
    public static void encode(OpenGrimoireMenuC2SPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130068_(packet.hand());
    }

    public static OpenGrimoireMenuC2SPacket decode(FriendlyByteBuf buffer) {
        return new OpenGrimoireMenuC2SPacket(buffer.m_130066_(InteractionHand.class));
    }

    public static void handle(OpenGrimoireMenuC2SPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            // With no sender the work simply ends.
            ServerPlayer player = context.getSender();
            if (player == null) {
                return;
            }
            // Example: a MAIN_HAND request that returns false is retried with OFF_HAND, and an
            // OFF_HAND request is retried with MAIN_HAND.
            if (!GrimoireItem.openSpellMenu(player, packet.hand())) {
                InteractionHand opposite = packet.hand() == InteractionHand.MAIN_HAND
                    ? InteractionHand.OFF_HAND
                    : InteractionHand.MAIN_HAND;
                GrimoireItem.openSpellMenu(player, opposite);
            }
        });
        context.setPacketHandled(true);
    }
}
