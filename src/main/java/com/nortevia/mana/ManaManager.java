/*
 * Holds ALTAR_RADIUS, a fixed radius of 25, in a class that cannot be instantiated.
 */
package com.nortevia.mana;

public final class ManaManager {
    public static final int ALTAR_RADIUS = 25;

    private ManaManager() {
    }
}
