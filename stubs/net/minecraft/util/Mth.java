// Stand-in for Minecraft 1.20.1: not the real Mth; declares only what the mod uses.
package net.minecraft.util;

public class Mth {

    /** floor(double) */
    public static int m_14107_(double value) {
        return (int) Math.floor(value);
    }

    /** floor(float) */
    public static int m_14143_(float value) {
        return (int) Math.floor(value);
    }

    /** ceil(float) */
    public static int m_14167_(float value) {
        return (int) Math.ceil(value);
    }

    /** clamp(int) */
    public static int m_14045_(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /** clamp(double) */
    public static double m_14008_(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    /** clamp */
    public static float m_14036_(float value, float min, float max) {
        return value < min ? min : Math.min(value, max);
    }

    /** sin */
    public static float m_14031_(float value) {
        // Exact Math.sin, and Math.cos below, unlike Minecraft, which reads both from a
        // 65536-entry table, so results can differ slightly.
        return (float) Math.sin(value);
    }

    /** cos */
    public static float m_14089_(float value) {
        return (float) Math.cos(value);
    }

    /** ceil */
    public static int m_14165_(double value) {
        return (int) Math.ceil(value);
    }

    /** atan2 */
    public static double m_14136_(double y, double x) {
        // Exact Math.atan2, unlike Minecraft's table-based approximation.
        return Math.atan2(y, x);
    }

    /** wrapDegrees: into -180..180. */
    public static float m_14177_(float degrees) {
        float wrapped = degrees % 360.0F;
        if (wrapped >= 180.0F) {
            wrapped -= 360.0F;
        }
        if (wrapped < -180.0F) {
            wrapped += 360.0F;
        }
        return wrapped;
    }

    /** lerp */
    public static double m_14139_(double delta, double start, double end) {
        return start + delta * (end - start);
    }

    /** lerp */
    public static float m_14179_(float delta, float start, float end) {
        return start + delta * (end - start);
    }

    /** nextDouble: uniform in [min, max). */
    public static double m_216263_(RandomSource random, double min, double max) {
        return min >= max ? min : random.m_188500_() * (max - min) + min;
    }

    /** nextInt between two bounds, both inclusive */
    public static int m_216271_(RandomSource random, int min, int max) {
        return min >= max ? min : random.m_188503_(max - min + 1) + min;
    }

    /** sqrt */
    public static float m_14116_(float value) {
        return (float) Math.sqrt(value);
    }

    /** abs */
    public static float m_14154_(float value) {
        return Math.abs(value);
    }

    /** clamp, by its plain name (one mod file calls it so) */
    public static double clamp(double value, double min, double max) {
        return m_14008_(value, min, max);
    }

    /** floor (Mojang name) */
    public static int floor(double value) {
        return m_14107_(value);
    }
}
