// Stand-in for Minecraft 1.20.1: not the real Abilities; declares only what the mod uses.
package net.minecraft.world.entity.player;

/** What a player may do. */
public class Abilities {
    /** flying */
    public boolean f_35935_;
    /** instabuild: creative building, no item costs. */
    public boolean f_35937_;

    /** invulnerable */
    public boolean f_35934_;

    /** mayfly */
    public boolean f_35936_;

    /** mayBuild */
    public boolean f_35938_ = true;

    /** mayBuild */
    public boolean f_146793_ = true;
}
