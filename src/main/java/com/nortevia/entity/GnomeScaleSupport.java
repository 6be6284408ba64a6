/*
 * Multiplies a size by the fixed factor 0.6, so a 1.8 input becomes 1.08.
 */
package com.nortevia.entity;

public final class GnomeScaleSupport {

    public static final float SCALE = 0.6F;

    private GnomeScaleSupport() {
    }

    public static float scale(float originalSize) {
        return originalSize * SCALE;
    }
}
