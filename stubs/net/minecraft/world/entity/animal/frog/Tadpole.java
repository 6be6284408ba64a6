// Stand-in for Minecraft 1.20.1: not the real Tadpole; declares only what the mod uses.
package net.minecraft.world.entity.animal.frog;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

public class Tadpole extends PathfinderMob {
    public Tadpole(EntityType<? extends Tadpole> type, Level level) {
        super(type, level);
    }
}
