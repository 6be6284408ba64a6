// Stand-in for Minecraft 1.20.1: not the real GuiGraphics; only what the mod uses.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

/** Draws nothing; keeps the strings it is asked to draw, so a screen can be read. */
public class GuiGraphics {
    private final List<String> drawnStrings = new ArrayList<>();

    public List<String> drawnStrings() {
        return drawnStrings;
    }

    protected void recordString(String text) {
        drawnStrings.add(text);
    }
}
