// Stand-in for Minecraft 1.20.1: not the real KeyMapping; declares only what the mod uses.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

/** A named key binding: its key, whether it is held, and the presses not yet consumed. */
public class KeyMapping {
    private final String name;
    private final int keyCode;
    private final String category;
    private boolean down;
    private int clickCount;

    public KeyMapping(String name, int keyCode, String category) {
        this(name, InputConstants.Type.KEYSYM, keyCode, category);
    }

    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
        this.name = name;
        this.keyCode = keyCode;
        this.category = category;
    }

    /** getName */
    public String m_90860_() {
        return name;
    }

    /** getCategory */
    public String m_90858_() {
        return category;
    }

    /** isDown */
    public boolean m_90857_() {
        return down;
    }

    /** consumeClick: true once for each press not yet consumed */
    public boolean m_90859_() {
        if (clickCount == 0) {
            return false;
        }
        clickCount--;
        return true;
    }

    /** matches: the key code is this binding's key */
    public boolean m_90832_(int keyCode, int scanCode) {
        return keyCode == this.keyCode;
    }

    /** setDown: a press counts one click */
    public void m_7249_(boolean down) {
        // Minecraft's setDown counts no click; its static click method does.
        if (down && !this.down) {
            clickCount++;
        }
        this.down = down;
    }
}
