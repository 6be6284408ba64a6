// Stand-in for Minecraft 1.20.1: not the real ClientPacketListener; declares only what the mod uses.
package net.minecraft.client.multiplayer;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/** The client's connection: the players it knows of. */
public class ClientPacketListener {
    private final Map<UUID, PlayerInfo> players = new HashMap<>();

    /** getPlayerInfo: null for a player the client does not know */
    public PlayerInfo m_104949_(UUID id) {
        return players.get(id);
    }

    /** Records a player the server listed (the stand-in's own step). */
    public void addPlayer(UUID id, PlayerInfo info) {
        players.put(id, info);
    }
}
