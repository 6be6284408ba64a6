// Stand-in for Minecraft 1.20.1: not the real Bat; declares only what the mod uses.
package net.minecraft.world.entity.ambient;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class Bat extends Mob {
    public Bat(EntityType<? extends Bat> type, Level level) {
        super(type, level);
    }

    private boolean resting;

    /** isResting */
    public boolean m_27452_() {
        return resting;
    }

    /** setResting */
    public void m_27456_(boolean value) {
        resting = value;
    }
}
