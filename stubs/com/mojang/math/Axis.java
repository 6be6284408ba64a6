// Stand-in for Minecraft 1.20.1: not the real Axis; declares only what the mod uses.
package com.mojang.math;

import org.joml.Quaternionf;

/** A rotation axis: gives the rotation by an angle about it. */
public interface Axis {
    /** XN: the negative x axis */
    Axis f_252495_ = radians -> new Quaternionf().rotationX(-radians);
    /** XP: the positive x axis */
    Axis f_252529_ = radians -> new Quaternionf().rotationX(radians);
    /** YN: the negative y axis */
    Axis f_252392_ = radians -> new Quaternionf().rotationY(-radians);
    /** YP: the positive y axis */
    Axis f_252436_ = radians -> new Quaternionf().rotationY(radians);
    /** ZP: the positive z axis */
    Axis f_252403_ = radians -> new Quaternionf().rotationZ(radians);

    /** rotation, in radians */
    Quaternionf m_252961_(float radians);

    /** rotationDegrees */
    default Quaternionf m_252977_(float degrees) {
        return m_252961_((float) Math.toRadians(degrees));
    }
}
