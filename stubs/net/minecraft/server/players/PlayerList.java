// Stand-in for Minecraft 1.20.1: not the real PlayerList; only what the mod uses.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
    private final List<ServerPlayer> players = new ArrayList<>();

    /** getPlayers */
    public List<ServerPlayer> m_11314_() {
        return players;
    }

    /** getPlayer, by id */
    public ServerPlayer m_11259_(UUID id) {
        return players.stream().filter(p -> p.m_20148_().equals(id)).findFirst().orElse(null);
    }

    public void add(ServerPlayer player) {
        players.add(player);
    }
    /** respawn: the stand-in brings the same player back at full health, in the overworld at its spawn (0, 64, 0) */
    public ServerPlayer m_11236_(ServerPlayer player, boolean keepAllPlayerData) {
        net.minecraft.server.level.ServerLevel overworld = player.f_8924_.m_129880_(net.minecraft.world.level.Level.f_46428_);
        if (overworld != null) {
            player.m_8999_(overworld, 0.5D, 64.0D, 0.5D, 0.0F, 0.0F);
        }
        player.m_21153_(player.m_21233_());
        return player;
    }
}
