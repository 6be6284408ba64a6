// Stand-in for Minecraft 1.20.1: not the real AABB; declares only what the mod uses.
package net.minecraft.world.phys;

import net.minecraft.core.BlockPos;
import java.util.Optional;

/** An axis-aligned box in double coordinates; immutable. */
public class AABB {
    /** minX */
    public final double f_82288_;
    /** minY */
    public final double f_82289_;
    /** minZ */
    public final double f_82290_;
    /** maxX */
    public final double f_82291_;
    /** maxY */
    public final double f_82292_;
    /** maxZ */
    public final double f_82293_;

    public AABB(double x1, double y1, double z1, double x2, double y2, double z2) {
        this.f_82288_ = Math.min(x1, x2);
        this.f_82289_ = Math.min(y1, y2);
        this.f_82290_ = Math.min(z1, z2);
        this.f_82291_ = Math.max(x1, x2);
        this.f_82292_ = Math.max(y1, y2);
        this.f_82293_ = Math.max(z1, z2);
    }

    /** The one-block box of a position. */
    public AABB(BlockPos pos) {
        this(pos.m_123341_(), pos.m_123342_(), pos.m_123343_(), pos.m_123341_() + 1, pos.m_123342_() + 1, pos.m_123343_() + 1);
    }

    /** The box between two corners. */
    public AABB(BlockPos first, BlockPos second) {
        this(first.m_123341_(), first.m_123342_(), first.m_123343_(), second.m_123341_(), second.m_123342_(), second.m_123343_());
    }

    /** The box between two points. */
    public AABB(Vec3 first, Vec3 second) {
        this(first.f_82479_, first.f_82480_, first.f_82481_, second.f_82479_, second.f_82480_, second.f_82481_);
    }

    /** inflate(x, y, z) */
    public AABB m_82377_(double x, double y, double z) {
        return new AABB(f_82288_ - x, f_82289_ - y, f_82290_ - z, f_82291_ + x, f_82292_ + y, f_82293_ + z);
    }

    /** inflate(all) */
    public AABB m_82400_(double amount) {
        return m_82377_(amount, amount, amount);
    }

    /** move */
    public AABB m_82386_(double x, double y, double z) {
        return new AABB(f_82288_ + x, f_82289_ + y, f_82290_ + z, f_82291_ + x, f_82292_ + y, f_82293_ + z);
    }

    /** contains(x, y, z) */
    public boolean m_82393_(double x, double y, double z) {
        return x >= f_82288_ && x < f_82291_ && y >= f_82289_ && y < f_82292_ && z >= f_82290_ && z < f_82293_;
    }

    /** contains(Vec3) */
    public boolean m_82390_(Vec3 point) {
        return m_82393_(point.f_82479_, point.f_82480_, point.f_82481_);
    }

    /** intersects */
    public boolean m_82381_(AABB other) {
        return f_82288_ < other.f_82291_ && f_82291_ > other.f_82288_ && f_82289_ < other.f_82292_ && f_82292_ > other.f_82289_
                && f_82290_ < other.f_82293_ && f_82293_ > other.f_82290_;
    }

    /** getCenter */
    public Vec3 m_82399_() {
        return new Vec3((f_82288_ + f_82291_) / 2.0, (f_82289_ + f_82292_) / 2.0, (f_82290_ + f_82293_) / 2.0);
    }

    @Override
    public String toString() {
        return "AABB[" + f_82288_ + ", " + f_82289_ + ", " + f_82290_ + "] -> [" + f_82291_ + ", " + f_82292_ + ", " + f_82293_ + "]";
    }

    /** clip: where the segment from start to end first enters the box (slab test), if it does */
    public Optional<Vec3> m_82371_(Vec3 start, Vec3 end) {
        double[] min = {f_82288_, f_82289_, f_82290_};
        double[] max = {f_82291_, f_82292_, f_82293_};
        double[] from = {start.f_82479_, start.f_82480_, start.f_82481_};
        double[] delta = {end.f_82479_ - start.f_82479_, end.f_82480_ - start.f_82480_, end.f_82481_ - start.f_82481_};
        // A start already inside the box returns the start here; Minecraft's clip returns empty in
        // that case.
        double enter = 0.0;
        double exit = 1.0;
        for (int axis = 0; axis < 3; axis++) {
            if (Math.abs(delta[axis]) < 1.0E-9) {
                if (from[axis] < min[axis] || from[axis] > max[axis]) return Optional.empty();
                continue;
            }
            double t1 = (min[axis] - from[axis]) / delta[axis];
            double t2 = (max[axis] - from[axis]) / delta[axis];
            enter = Math.max(enter, Math.min(t1, t2));
            exit = Math.min(exit, Math.max(t1, t2));
            if (enter > exit) return Optional.empty();
        }
        return Optional.of(new Vec3(from[0] + delta[0] * enter, from[1] + delta[1] * enter, from[2] + delta[2] * enter));
    }

    /** expandTowards: grows the box on the side each component points to. */
    public AABB m_82363_(double x, double y, double z) {
        return new AABB(x < 0 ? f_82288_ + x : f_82288_, y < 0 ? f_82289_ + y : f_82289_, z < 0 ? f_82290_ + z : f_82290_,
                x > 0 ? f_82291_ + x : f_82291_, y > 0 ? f_82292_ + y : f_82292_, z > 0 ? f_82293_ + z : f_82293_);
    }

    /** deflate */
    public AABB m_82406_(double amount) {
        return m_82400_(-amount);
    }

    /** move by a vector */
    public AABB m_82383_(Vec3 by) {
        return m_82386_(by.f_82479_, by.f_82480_, by.f_82481_);
    }

    /** expandTowards a vector */
    public AABB m_82369_(Vec3 by) {
        return m_82363_(by.f_82479_, by.f_82480_, by.f_82481_);
    }

    /** getXsize */
    public double m_82362_() {
        return f_82291_ - f_82288_;
    }

    /** getYsize */
    public double m_82376_() {
        return f_82292_ - f_82289_;
    }

    /** getZsize */
    public double m_82385_() {
        return f_82293_ - f_82290_;
    }

    /** ofSize: a box of the given size centred on a point */
    public static AABB m_165882_(Vec3 center, double xSize, double ySize, double zSize) {
        return new AABB(center.f_82479_ - xSize / 2.0, center.f_82480_ - ySize / 2.0, center.f_82481_ - zSize / 2.0,
                center.f_82479_ + xSize / 2.0, center.f_82480_ + ySize / 2.0, center.f_82481_ + zSize / 2.0);
    }

    /** intersects (Mojang name, as MysticalWitchDoorWorldEvents calls it) */
    public boolean intersects(AABB other) {
        return m_82381_(other);
    }
}
