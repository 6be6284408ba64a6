// Stand-in for Minecraft 1.20.1: not the real ClientboundBlockEntityDataPacket; declares only what the mod uses.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public class ClientboundBlockEntityDataPacket implements Packet<ClientGamePacketListener> {
}
