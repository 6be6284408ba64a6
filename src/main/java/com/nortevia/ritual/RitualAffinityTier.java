/*
 * Maps a herb–ritual shared-affinity count to one of four grades, each with its count and pro/con
 * flags. T0 is con, T2 is the only weak-neutral tier, and T4 and T5 are pro.
 */
package com.nortevia.ritual;

public enum RitualAffinityTier {
    T0(0, false, true),
    T2(1, false, false),
    T4(2, true, false),
    T5(3, true, false);

    private final int matches;
    private final boolean pro;
    private final boolean con;

    RitualAffinityTier(int matches, boolean pro, boolean con) {
        this.matches = matches;
        this.pro = pro;
        this.con = con;
    }

    public int matches() {
        return matches;
    }

    public boolean isPro() {
        return pro;
    }

    public boolean isCon() {
        return con;
    }

    public boolean isWeakNeutral() {
        return this == T2;
    }

    /**
     * A count of 3 or more gives T5, and anything below 1, including negatives, gives T0. The
     * stored matches field is not consulted here.
     */
    public static RitualAffinityTier fromMatches(int matches) {
        if (matches >= 3) {
            return T5;
        }
        if (matches == 2) {
            return T4;
        }
        if (matches == 1) {
            return T2;
        }
        return T0;
    }
}
