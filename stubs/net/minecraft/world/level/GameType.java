// Stand-in for Minecraft 1.20.1: not the real GameType; declares only what the mod uses.
package net.minecraft.world.level;

import net.minecraft.world.entity.player.Abilities;

/** A player's game mode. */
public enum GameType {
    SURVIVAL,
    CREATIVE,
    ADVENTURE,
    SPECTATOR;

    /** updatePlayerAbilities */
    public void m_46398_(Abilities abilities) {
        abilities.f_35936_ = this == CREATIVE || this == SPECTATOR;
        abilities.f_35934_ = abilities.f_35936_;
        abilities.f_35937_ = this == CREATIVE;
        abilities.f_146793_ = this == SURVIVAL || this == CREATIVE;
        if (!abilities.f_35936_) {
            abilities.f_35935_ = false;
        }
    }
}
