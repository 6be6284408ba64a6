// Stand-in for Minecraft 1.20.1: not the real ClientGamePacketListener; declares only what the mod uses.
package net.minecraft.network.protocol.game;

public interface ClientGamePacketListener {
}
