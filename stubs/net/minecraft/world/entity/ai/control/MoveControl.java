// Stand-in for Minecraft 1.20.1: not the real MoveControl; declares only what the mod uses.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;

/** Moves a mob straight toward a wanted position at its speed (the stand-in has no physics). */
public class MoveControl {
    protected final Mob f_24974_;
    protected double f_24975_;
    protected double f_24976_;
    protected double f_24977_;
    protected double f_24978_;
    private boolean hasWanted;

    public MoveControl(Mob mob) {
        this.f_24974_ = mob;
    }

    /** setWantedPosition */
    public void m_6849_(double x, double y, double z, double speed) {
        f_24975_ = x;
        f_24976_ = y;
        f_24977_ = z;
        f_24978_ = speed;
        hasWanted = true;
    }

    /** hasWanted */
    public boolean m_24995_() {
        return hasWanted;
    }

    /** getSpeedModifier */
    public double m_24999_() {
        return f_24978_;
    }

    /** getWantedX */
    public double m_25000_() {
        return f_24975_;
    }

    /** getWantedY */
    public double m_25001_() {
        return f_24976_;
    }

    /** getWantedZ */
    public double m_25002_() {
        return f_24977_;
    }

    /** Whether the mob may move up and down freely. */
    protected boolean flies() {
        return false;
    }

    /** tick: one step toward the wanted position */
    public void m_8126_() {
        if (!hasWanted) {
            return;
        }
        Vec3 wanted = new Vec3(f_24975_, flies() ? f_24976_ : f_24974_.m_20186_(), f_24977_);
        Vec3 offset = wanted.m_82546_(f_24974_.m_20182_());
        double step = f_24978_ * f_24974_.m_21133_(flies() && f_24974_.m_21051_(Attributes.f_22280_) != null
                ? Attributes.f_22280_ : Attributes.f_22279_);
        double distance = offset.m_82553_();
        if (distance <= step || distance < 1.0E-4) {
            f_24974_.m_6034_(wanted.f_82479_, wanted.f_82480_, wanted.f_82481_);
            hasWanted = false;
        } else {
            Vec3 move = offset.m_82490_(step / distance);
            f_24974_.m_6034_(f_24974_.m_20185_() + move.f_82479_, f_24974_.m_20186_() + move.f_82480_, f_24974_.m_20189_() + move.f_82481_);
            f_24974_.m_146922_((float) (Math.toDegrees(Math.atan2(offset.f_82481_, offset.f_82479_)) - 90.0));
        }
    }
}
