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
        // keepAllPlayerData is ignored; the game's respawn builds a new player and copies data by
        // it.
        net.minecraft.server.level.ServerLevel overworld = player.f_8924_.m_129880_(net.minecraft.world.level.Level.f_46428_);
        if (overworld != null) {
            player.m_8999_(overworld, 0.5D, 64.0D, 0.5D, 0.0F, 0.0F);
        }
        player.m_21153_(player.m_21233_());
        return player;
    }

    /**
     * The host's respawn after death (or on return from the End): a new player body takes the old
     * one's place in the overworld at (0.5, 64, 0.5), restored from it (restoreFrom), with
     * PlayerEvent.Clone and then PlayerRespawnEvent fired as Forge does.
     */
    public ServerPlayer respawn(ServerPlayer old, boolean endConquered) {
        net.minecraft.server.level.ServerLevel overworld = old.f_8924_.m_129880_(net.minecraft.world.level.Level.f_46428_);
        ServerPlayer fresh = new ServerPlayer(old.f_8924_, overworld, old.getScoreboardName(), old.permissionLevel());
        fresh.m_9015_(old, endConquered);
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(
                new net.minecraftforge.event.entity.player.PlayerEvent.Clone(fresh, old, !endConquered));
        old.m_284548_().removeForTransfer(old);
        fresh.m_6034_(0.5D, 64.0D, 0.5D);
        overworld.m_7967_(fresh);
        players.set(players.indexOf(old), fresh);
        if (net.minecraftforge.network.simple.SimpleChannel.clientPlayer == old) {
            net.minecraftforge.network.simple.SimpleChannel.clientPlayer = fresh;
        }
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(
                new net.minecraftforge.event.entity.player.PlayerEvent.PlayerRespawnEvent(fresh, endConquered));
        return fresh;
    }
}
