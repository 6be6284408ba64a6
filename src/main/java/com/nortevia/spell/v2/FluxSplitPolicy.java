/*
 * clamp forces a copy count into 2..10, while isConfigured only reports whether a value already
 * lies in that range. For example, 1 is not configured yet clamps to 2.
 */
package com.nortevia.spell.v2;

public final class FluxSplitPolicy {
    public static final int MIN_COPIES = 2;
    public static final int MAX_COPIES = 10;

    private FluxSplitPolicy() {
    }

    public static int clamp(int value) {
        return Math.max(MIN_COPIES, Math.min(MAX_COPIES, value));
    }

    public static boolean isConfigured(int value) {
        return value >= MIN_COPIES && value <= MAX_COPIES;
    }
}
