// Stand-in for Minecraft 1.20.1: not the real Abilities; declares only what the mod uses.
package net.minecraft.world.entity.player;

/** What a player's game mode lets it do. */
public class Abilities {
    /** invulnerable */
    public boolean f_35934_;
    /** flying */
    public boolean f_35935_;
    /** mayfly */
    public boolean f_35936_;
    /** instabuild */
    public boolean f_35937_;
    /** mayBuild */
    public boolean f_146793_ = true;
}
