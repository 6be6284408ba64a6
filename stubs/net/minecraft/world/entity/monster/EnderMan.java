// Stand-in for Minecraft 1.20.1: not the real EnderMan; declares only what the mod uses.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.level.Level;
import java.util.UUID;

public class EnderMan extends Monster implements NeutralMob {
    public EnderMan(EntityType<? extends EnderMan> type, Level level) {
        super(type, level);
    }

    private int remainingAngerTime;
    private UUID angerTarget;

    @Override
    public int m_6784_() {
        return remainingAngerTime;
    }

    @Override
    public void m_7870_(int ticks) {
        remainingAngerTime = ticks;
    }

    @Override
    public java.util.UUID m_6120_() {
        return angerTarget;
    }

    @Override
    public void m_6925_(UUID target) {
        angerTarget = target;
    }

    /** startPersistentAngerTimer: twenty to thirty-nine seconds */
    @Override
    public void m_6825_() {
        // Draws 400 to 779 ticks, so the 780 that Minecraft's own timer can reach never comes up.
        m_7870_(400 + f_19796_.m_188503_(380));
    }
}
