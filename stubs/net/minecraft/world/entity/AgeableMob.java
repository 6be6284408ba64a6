// Stand-in for Minecraft 1.20.1: not the real AgeableMob; declares only what the mod uses.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;
import net.minecraft.server.level.ServerLevel;

public abstract class AgeableMob extends PathfinderMob {
    protected AgeableMob(EntityType<? extends AgeableMob> type, Level level) {
        super(type, level);
    }

    private int age;

    /** getBreedOffspring: the stand-in does not model breeding */
    public AgeableMob m_142606_(ServerLevel level, AgeableMob otherParent) {
        return null;
    }

    /** getAge */
    public int m_146764_() {
        return age;
    }

    /** setAge */
    public void m_146762_(int value) {
        // Only stores the age; Minecraft's setAge also updates the synched baby flag and calls
        // ageBoundaryReached when the age crosses zero.
        age = value;
    }

    @Override
    public boolean m_6162_() {
        return age < 0;
    }
}
