// Stand-in for Minecraft 1.20.1: not the real Vex; declares only what the mod uses.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.entity.Mob;

public class Vex extends Monster {
    public Vex(EntityType<? extends Vex> type, Level level) {
        super(type, level);
    }

    private Mob owner;
    private boolean hasLimitedLife;
    private int limitedLifeTicks;

    /** getOwner */
    public Mob m_19749_() {
        return owner;
    }

    /** setOwner */
    public void m_33994_(Mob value) {
        owner = value;
    }

    /** setLimitedLife */
    public void m_33987_(int ticks) {
        hasLimitedLife = true;
        limitedLifeTicks = ticks;
    }

    /** tick: a vex with a limited life loses a point of health a tick once its time is up */
    @Override
    public void m_8119_() {
        super.m_8119_();
        if (hasLimitedLife && --limitedLifeTicks <= 0 && m_9236_() != null && !m_9236_().m_5776_()) {
            limitedLifeTicks = 20;
            m_6469_(m_269291_().m_287172_(), 1.0F);
        }
    }
}
