// Stand-in for Minecraft 1.20.1: not the real WaterAvoidingRandomFlyingGoal; declares only what the mod uses.
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.phys.Vec3;

/** Like the stroll, but the spot may be up to seven blocks higher or lower. */
public class WaterAvoidingRandomFlyingGoal extends WaterAvoidingRandomStrollGoal {
    public WaterAvoidingRandomFlyingGoal(PathfinderMob mob, double speedModifier) {
        super(mob, speedModifier);
    }

    @Override
    protected Vec3 m_7037_() {
        Vec3 spot = super.m_7037_();
        return spot.m_82520_(0.0, f_25725_.m_217043_().m_188503_(15) - 7, 0.0);
    }
}
