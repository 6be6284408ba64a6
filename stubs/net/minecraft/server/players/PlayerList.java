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

    /**
     * respawn: a new body for the player in its level at the level's spawn, in the old one's place;
     * PlayerEvent.Clone (a death unless keepEverything) and PlayerRespawnEvent fire.
     */
    public ServerPlayer m_11236_(ServerPlayer old, boolean keepEverything) {
        net.minecraft.server.level.ServerLevel level = old.m_284548_();
        ServerPlayer fresh = new ServerPlayer(old.f_8924_, level, old.getScoreboardName(), old.permissionLevel());
        fresh.m_9015_(old, keepEverything);
        net.minecraft.core.BlockPos spawn = level.m_220360_();
        fresh.m_6034_(spawn.m_123341_() + 0.5, spawn.m_123342_(), spawn.m_123343_() + 0.5);
        level.removeForTransfer(old);
        old.m_146870_();
        players.replaceAll(p -> p == old ? fresh : p);
        level.m_7967_(fresh);
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(
                new net.minecraftforge.event.entity.player.PlayerEvent.Clone(fresh, old, !keepEverything));
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(
                new net.minecraftforge.event.entity.player.PlayerEvent.PlayerRespawnEvent(fresh, keepEverything));
        return fresh;
    }
}
