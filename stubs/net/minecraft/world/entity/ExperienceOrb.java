// Stand-in for Minecraft 1.20.1: not the real ExperienceOrb; declares only what the mod uses.
package net.minecraft.world.entity;

import net.minecraft.world.phys.Vec3;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

public class ExperienceOrb extends Entity {
    public ExperienceOrb(EntityType<? extends ExperienceOrb> type, Level level) {
        super(type, level);
    }
    private int value;

    public ExperienceOrb(Level level, double x, double y, double z, int value) {
        super(null, level);
        m_6034_(x, y, z);
        this.value = value;
    }

    /** getValue */
    public int m_20801_() {
        return value;
    }

    /** award: drops orbs worth the amount at a point */
    public static void m_147082_(ServerLevel level, Vec3 pos, int amount) {
        if (amount <= 0) {
            return;
        }
        // One orb holds the whole amount here; Minecraft splits it among several orbs.
        ExperienceOrb orb = new ExperienceOrb(null, level);
        orb.value = amount;
        orb.m_6034_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
        level.m_7967_(orb);
    }
}
