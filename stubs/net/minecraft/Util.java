// Stand-in for Minecraft 1.20.1: not the real Util; declares only what the mod uses.
package net.minecraft;

public class Util {

    /** getMillis: a monotonic clock in milliseconds */
    public static long m_137550_() {
        return System.nanoTime() / 1_000_000L;
    }
}
