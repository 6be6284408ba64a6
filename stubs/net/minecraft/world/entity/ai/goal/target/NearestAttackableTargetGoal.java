// Stand-in for Minecraft 1.20.1: not the real NearestAttackableTargetGoal; declares only what the mod uses.
package net.minecraft.world.entity.ai.goal.target;

import java.util.EnumSet;
import java.util.function.Predicate;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

/** Every so often a mob targets the nearest living entity of a class that passes the test. */
public class NearestAttackableTargetGoal<T extends LivingEntity> extends TargetGoal {
    protected final Class<T> f_26048_;
    protected final int f_26049_;
    private final Predicate<LivingEntity> selector;
    protected LivingEntity f_26050_;

    public NearestAttackableTargetGoal(Mob mob, Class<T> targetType, boolean mustSee) {
        this(mob, targetType, 10, mustSee, false, null);
    }

    public NearestAttackableTargetGoal(Mob mob, Class<T> targetType, boolean mustSee, Predicate<LivingEntity> selector) {
        this(mob, targetType, 10, mustSee, false, selector);
    }

    public NearestAttackableTargetGoal(Mob mob, Class<T> targetType, int interval, boolean mustSee, boolean mustReach,
            Predicate<LivingEntity> selector) {
        super(mob, mustSee);
        this.f_26048_ = targetType;
        // The mustReach argument is dropped and the interval is kept as given. Minecraft halves
        // the interval, rounding up, and when mustReach is set keeps only targets it can path to.
        this.f_26049_ = interval;
        this.selector = selector;
        m_7021_(EnumSet.of(Flag.TARGET));
    }

    @Override
    public boolean m_8036_() {
        if (f_26049_ > 0 && f_26135_.m_217043_().m_188503_(f_26049_) != 0) {
            return false;
        }
        m_26073_();
        return f_26050_ != null;
    }

    /** findTarget: the nearest attackable one within follow range */
    protected void m_26073_() {
        f_26050_ = null;
        double range = m_7623_();
        double best = range * range;
        // Every entity in the level within a sphere of the follow range is checked, with no
        // line-of-sight test even when mustSee is set, unlike Minecraft.
        for (Entity entity : f_26135_.m_9236_().allEntities()) {
            if (entity == f_26135_ || !f_26048_.isInstance(entity)) {
                continue;
            }
            LivingEntity candidate = (LivingEntity) entity;
            if (!candidate.m_6084_() || !candidate.m_142066_() || !f_26135_.m_6779_(candidate) || f_26135_.m_7307_(candidate)) {
                continue;
            }
            if (selector != null && !selector.test(candidate)) {
                continue;
            }
            double distance = f_26135_.m_20280_(candidate);
            if (distance <= best) {
                best = distance;
                f_26050_ = candidate;
            }
        }
    }

    @Override
    public void m_8056_() {
        f_26135_.m_6710_(f_26050_);
        super.m_8056_();
    }

    /** setTarget */
    public void m_26070_(LivingEntity target) {
        f_26050_ = target;
    }
}
