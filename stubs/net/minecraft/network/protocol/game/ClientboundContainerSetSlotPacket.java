// Stand-in for Minecraft 1.20.1: not the real ClientboundContainerSetSlotPacket; declares only what the mod uses.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public class ClientboundContainerSetSlotPacket implements Packet<ClientGamePacketListener> {
}
