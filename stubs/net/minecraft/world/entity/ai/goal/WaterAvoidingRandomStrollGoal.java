// Stand-in for Minecraft 1.20.1: not the real WaterAvoidingRandomStrollGoal; declares only what the mod uses.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.phys.Vec3;

/** Now and then an idle mob walks to a spot nearby. */
public class WaterAvoidingRandomStrollGoal extends Goal {
    protected final PathfinderMob f_25725_;
    protected final double f_25727_;
    protected double f_25726_;
    protected double f_25728_;
    protected double f_25729_;

    public WaterAvoidingRandomStrollGoal(PathfinderMob mob, double speedModifier) {
        this.f_25725_ = mob;
        this.f_25727_ = speedModifier;
        m_7021_(EnumSet.of(Flag.MOVE));
    }

    @Override
    public boolean m_8036_() {
        if (f_25725_.m_20160_() || f_25725_.m_5448_() != null || f_25725_.m_217043_().m_188503_(120) != 0) {
            return false;
        }
        Vec3 spot = m_7037_();
        if (spot == null) {
            return false;
        }
        f_25726_ = spot.f_82479_;
        f_25728_ = spot.f_82480_;
        f_25729_ = spot.f_82481_;
        return true;
    }

    /** getPosition: a spot within ten blocks */
    protected Vec3 m_7037_() {
        // The spot is any point in a 21-by-21 square at the mob's own height, with no test for
        // water or ground, where Minecraft's version looks for a suitable land spot.
        return new Vec3(f_25725_.m_20185_() + f_25725_.m_217043_().m_188503_(21) - 10, f_25725_.m_20186_(),
                f_25725_.m_20189_() + f_25725_.m_217043_().m_188503_(21) - 10);
    }

    @Override
    public boolean m_8045_() {
        return !f_25725_.m_21573_().m_26571_() && !f_25725_.m_20160_();
    }

    @Override
    public void m_8056_() {
        f_25725_.m_21573_().m_26519_(f_25726_, f_25728_, f_25729_, f_25727_);
    }

    @Override
    public void m_8041_() {
        f_25725_.m_21573_().m_26573_();
    }
}
