// Stand-in for Minecraft 1.20.1: not the real ServerGamePacketListenerImpl; declares only what the mod uses.
package net.minecraft.server.network;

import net.minecraft.server.level.ServerPlayer;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.protocol.Packet;

/** A player's game connection on the server; in the stand-in the client is in the same process. */
public class ServerGamePacketListenerImpl {
    private final ServerPlayer player;

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.player = player;
    }

    /** teleport: moves the player within its level and turns it */
    public void m_9774_(double x, double y, double z, float yRot, float xRot) {
        // Sends no position packet to the client, unlike the game's teleport.
        player.m_6021_(x, y, z);
        player.m_146922_(yRot);
        player.m_146926_(xRot);
    }

    private final List<Packet<?>> sent = new ArrayList<>();

    /** send: the packet goes to the player's client (the stand-in keeps it in order) */
    public void m_9829_(Packet<?> packet) {
        sent.add(packet);
    }

    /** The packets sent so far, oldest first. */
    public List<Packet<?>> sentPackets() {
        return List.copyOf(sent);
    }
}
