// Stand-in for Minecraft 1.20.1: not the real HurtByTargetGoal; declares only what the mod uses.
package net.minecraft.world.entity.ai.goal.target;

import java.util.EnumSet;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;

/** A mob turns on whatever last hurt it, and may call its own kind nearby to do the same. */
public class HurtByTargetGoal extends TargetGoal {
    private final Class<?>[] toIgnoreDamage;
    private Class<?>[] toIgnoreAlert;
    private boolean alertSameType;
    private int timestamp;

    public HurtByTargetGoal(PathfinderMob mob, Class<?>... toIgnoreDamage) {
        super(mob, true);
        this.toIgnoreDamage = toIgnoreDamage;
        m_7021_(EnumSet.of(Flag.TARGET));
    }

    @Override
    public boolean m_8036_() {
        LivingEntity attacker = f_26135_.m_21188_();
        if (f_26135_.m_21213_() == timestamp || attacker == null || !attacker.m_6084_()) {
            return false;
        }
        for (Class<?> ignored : toIgnoreDamage) {
            if (ignored.isInstance(attacker)) {
                return false;
            }
        }
        return f_26135_.m_6779_(attacker);
    }

    /** setAlertOthers */
    public HurtByTargetGoal m_26044_(Class<?>... toIgnoreAlert) {
        this.alertSameType = true;
        this.toIgnoreAlert = toIgnoreAlert;
        return this;
    }

    @Override
    public void m_8056_() {
        f_26135_.m_6710_(f_26135_.m_21188_());
        f_26137_ = f_26135_.m_5448_();
        timestamp = f_26135_.m_21213_();
        if (alertSameType) {
            double range = m_7623_();
            for (Entity entity : f_26135_.m_9236_().allEntities()) {
                // Others are sought in a sphere of the follow range and must be of exactly this
                // mob's class. Minecraft's version searches a box and also skips tamed mobs with
                // another owner and mobs allied to the attacker.
                if (entity instanceof Mob other && other != f_26135_ && other.getClass() == f_26135_.getClass()
                        && other.m_5448_() == null && other.m_20280_(f_26135_) <= range * range && !ignoredAlert(other)) {
                    other.m_6710_(f_26135_.m_21188_());
                }
            }
        }
        super.m_8056_();
    }

    private boolean ignoredAlert(Mob other) {
        if (toIgnoreAlert != null) {
            for (Class<?> ignored : toIgnoreAlert) {
                if (ignored.isInstance(other)) {
                    return true;
                }
            }
        }
        return false;
    }
}
