/*
 * Carries a player's status snapshot to the client to open a status screen: name, level and
 * progress numbers, mana figures and several attribute values. encode and decode must keep the
 * same order and types: the name with a 64 limit, nine ints, one float, then six doubles. handle
 * calls the client handler on the main thread and only on the client.
 */
package com.nortevia.network.packet;

import com.nortevia.client.ClientPacketHandlers;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record OpenStatusScreenS2CPacket(
    String playerName,
    int imodeLevel,
    int xp,
    int requiredXp,
    int zone,
    int zoneCap,
    int xpPerInterval,
    int mana,
    int maxMana,
    int nearbyAltarMana,
    float health,
    double maxHealth,
    double armor,
    double armorToughness,
    double attackDamage,
    double movementSpeedPercent,
    double luck
) {
    /**
     * Used by both the writer and the reader so the two limits stay the same.
     */
    private static final int MAX_NAME_LENGTH = 64;

    public OpenStatusScreenS2CPacket {
        // A null name becomes "Unknown", so encode always has a string to write.
        playerName = playerName == null ? "Unknown" : playerName;
    }

    public static void encode(OpenStatusScreenS2CPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130072_(packet.playerName(), MAX_NAME_LENGTH);
        buffer.m_130130_(packet.imodeLevel());
        buffer.m_130130_(packet.xp());
        buffer.m_130130_(packet.requiredXp());
        buffer.m_130130_(packet.zone());
        buffer.m_130130_(packet.zoneCap());
        buffer.m_130130_(packet.xpPerInterval());
        buffer.m_130130_(packet.mana());
        buffer.m_130130_(packet.maxMana());
        buffer.m_130130_(packet.nearbyAltarMana());
        // health alone is a float while the other stats are doubles. The reader must use readFloat
        // at this position or every later value shifts.
        buffer.writeFloat(packet.health());
        buffer.writeDouble(packet.maxHealth());
        buffer.writeDouble(packet.armor());
        buffer.writeDouble(packet.armorToughness());
        buffer.writeDouble(packet.attackDamage());
        buffer.writeDouble(packet.movementSpeedPercent());
        buffer.writeDouble(packet.luck());
    }

    public static OpenStatusScreenS2CPacket decode(FriendlyByteBuf buffer) {
        return new OpenStatusScreenS2CPacket(
            buffer.m_130136_(MAX_NAME_LENGTH),
            buffer.m_130242_(),
            buffer.m_130242_(),
            buffer.m_130242_(),
            buffer.m_130242_(),
            buffer.m_130242_(),
            buffer.m_130242_(),
            buffer.m_130242_(),
            buffer.m_130242_(),
            buffer.m_130242_(),
            buffer.readFloat(),
            buffer.readDouble(),
            buffer.readDouble(),
            buffer.readDouble(),
            buffer.readDouble(),
            buffer.readDouble(),
            buffer.readDouble()
        );
    }

    public static void handle(OpenStatusScreenS2CPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // Queued onto the main thread and run only on the client distribution.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientPacketHandlers.handleOpenStatusScreen(packet)));
        context.setPacketHandled(true);
    }
}
