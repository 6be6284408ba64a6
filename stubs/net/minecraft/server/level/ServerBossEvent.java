// Stand-in for Minecraft 1.20.1: not the real ServerBossEvent; declares only what the mod uses.
package net.minecraft.server.level;

import net.minecraft.world.BossEvent;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import net.minecraft.network.chat.Component;

public class ServerBossEvent extends BossEvent {
    private final Set<ServerPlayer> players = new LinkedHashSet<>();
    private boolean visible = true;

    public ServerBossEvent(Component name, BossBarColor color, BossBarOverlay overlay) {
        super(name, color, overlay);
    }

    /** addPlayer */
    public void m_6543_(ServerPlayer player) {
        // Only records the player in this stub; the game also sends the bar to a newly added
        // player while visible.
        players.add(player);
    }

    /** removePlayer */
    public void m_6539_(ServerPlayer player) {
        players.remove(player);
    }

    /** removeAllPlayers */
    public void m_7706_() {
        players.clear();
    }

    /** getPlayers */
    public Collection<ServerPlayer> m_8324_() {
        return List.copyOf(players);
    }

    /** setVisible */
    public void m_8321_(boolean value) {
        visible = value;
    }

    /** isVisible */
    public boolean m_8323_() {
        return visible;
    }
}
