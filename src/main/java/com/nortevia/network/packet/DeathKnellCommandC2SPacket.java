/*
 * Sends a death-knell command, a command type plus an int value, from client to server, where
 * NecromancyRitualManager.handleDeathKnellScreenCommand acts on it for the sending player. The
 * type crosses the wire as its ordinal and is rebuilt through DeathKnellCommandType.byOrdinal.
 * Both sides must therefore share the same constant order.
 */
package com.nortevia.network.packet;

import com.nortevia.necromancy.DeathKnellCommandType;
import com.nortevia.necromancy.NecromancyRitualManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record DeathKnellCommandC2SPacket(DeathKnellCommandType type, int value) {

    public static void encode(DeathKnellCommandC2SPacket packet, FriendlyByteBuf buffer) {
        // Writes the enum's position in declaration order, so reordering DeathKnellCommandType
        // constants changes which command a given number means.
        buffer.m_130130_(packet.type.ordinal());
        buffer.m_130130_(packet.value);
    }

    public static DeathKnellCommandC2SPacket decode(FriendlyByteBuf buffer) {
        return new DeathKnellCommandC2SPacket(
                DeathKnellCommandType.byOrdinal(buffer.m_130242_()),
                buffer.m_130242_());
    }

    public static void handle(DeathKnellCommandC2SPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // With no sender the command is skipped, yet the packet is still marked handled below.
            if (player != null) {
                NecromancyRitualManager.handleDeathKnellScreenCommand(player, packet.type, packet.value);
            }
        });
        context.setPacketHandled(true);
    }
}
