// Stand-in for Minecraft 1.20.1: not the real Pillager; declares only what the mod uses.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.raid.Raider;
import net.minecraft.world.level.Level;

public class Pillager extends Raider implements RangedAttackMob {
    public Pillager(EntityType<? extends Pillager> type, Level level) {
        super(type, level);
    }
}
