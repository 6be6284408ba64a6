// Stand-in for Minecraft 1.20.1: not the real Inventory; declares only what the mod uses.
package net.minecraft.world.entity.player;

import net.minecraft.world.Container;

public class Inventory implements Container {

    /** player */
    public final Player f_35978_;

    public Inventory(Player player) {
        this.f_35978_ = player;
    }
}
