// Stand-in for Minecraft 1.20.1: not the real ZombieVillager; declares only what the mod uses.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class ZombieVillager extends Zombie {
    public ZombieVillager(EntityType<? extends ZombieVillager> type, Level level) {
        super(type, level);
    }

    /** Ticks left of a cure in progress; -1 when none is under way. */
    private int villagerConversionTime = -1;

    private net.minecraft.world.entity.npc.VillagerData villagerData = new net.minecraft.world.entity.npc.VillagerData();

    /** isConverting: a cure is under way */
    public boolean m_34408_() {
        return villagerConversionTime > -1;
    }

    /** getVillagerData */
    public net.minecraft.world.entity.npc.VillagerData m_7141_() {
        return villagerData;
    }
}
