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
}
