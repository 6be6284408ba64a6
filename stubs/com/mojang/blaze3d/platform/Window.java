// Stand-in for Blaze3D: not the real Window; declares only what the mod uses.
package com.mojang.blaze3d.platform;

/** The game window: its GUI-scaled size. */
public final class Window {
    private final int width;
    private final int height;

    public Window(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** getGuiScaledWidth */
    public int m_85445_() {
        return width;
    }

    /** getGuiScaledHeight */
    public int m_85446_() {
        return height;
    }
}
