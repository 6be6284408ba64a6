// Stand-in for Minecraft 1.20.1: not the real Endermite; declares only what the mod uses.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Endermite extends Monster {
    public Endermite(EntityType<? extends Endermite> type, Level level) {
        super(type, level);
    }
}
