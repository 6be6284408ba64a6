// Stand-in for Minecraft 1.20.1: not the real DefaultRandomPos; declares only what the mod uses.
package net.minecraft.world.entity.ai.util;

import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.phys.Vec3;

/** Picks a random spot near a mob (the stand-in has no terrain to test, so any spot in range will do). */
public class DefaultRandomPos {
    /** getPos: within a horizontal and a vertical range of the mob */
    public static Vec3 m_148403_(PathfinderMob mob, int horizontalRange, int verticalRange) {
        // Never gives null here, while vanilla may.
        double x = mob.m_20185_() + mob.m_217043_().m_188503_(2 * horizontalRange + 1) - horizontalRange;
        double y = mob.m_20186_() + mob.m_217043_().m_188503_(2 * verticalRange + 1) - verticalRange;
        double z = mob.m_20189_() + mob.m_217043_().m_188503_(2 * horizontalRange + 1) - horizontalRange;
        return new Vec3(x, y, z);
    }
}
