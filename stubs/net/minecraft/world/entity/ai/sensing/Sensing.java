// Stand-in for Minecraft 1.20.1: not the real Sensing; declares only what the mod uses.
package net.minecraft.world.entity.ai.sensing;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

/** What a mob can see: the stand-in has no blocks in the way, so anything alive in its level. */
public class Sensing {
    private final Mob mob;

    public Sensing(Mob mob) {
        this.mob = mob;
    }

    /** hasLineOfSight */
    public boolean m_148306_(Entity entity) {
        // No per-tick cache of seen entities, unlike vanilla.
        return mob.m_142582_(entity);
    }
}
