// Stand-in for Minecraft 1.20.1: not the real GuiGraphics; only what the mod uses.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

/** Draws nothing; keeps the strings it is asked to draw, so a screen can be read. */
public class GuiGraphics {
    private final List<String> drawnStrings = new ArrayList<>();

    public List<String> drawnStrings() {
        return drawnStrings;
    }

    protected void recordString(String text) {
        drawnStrings.add(text);
    }

    private final PoseStack pose = new PoseStack();

    /** pose */
    public PoseStack m_280168_() {
        return pose;
    }

    /** fill */
    public void m_280509_(int x1, int y1, int x2, int y2, int color) {
        filledRects.add(new int[] {x1, y1, x2, y2, color});
    }

    /** drawString; returns the x after the text */
    public int m_280056_(Font font, String text, int x, int y, int color, boolean shadow) {
        recordString(text);
        // Minecraft returns one pixel more when shadowed; the shadow is ignored here.
        return x + font.m_92895_(text);
    }

    /** drawString */
    public int m_280614_(Font font, Component text, int x, int y, int color, boolean shadow) {
        return m_280056_(font, text.getString(), x, y, color, shadow);
    }

    /** drawString */
    public int m_280649_(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        return m_280056_(font, FormattedCharSequence.textOf(text), x, y, color, shadow);
    }

    /** drawCenteredString */
    public void m_280137_(Font font, String text, int x, int y, int color) {
        m_280056_(font, text, x - font.m_92895_(text) / 2, y, color, true);
    }

    /** drawCenteredString */
    public void m_280653_(Font font, Component text, int x, int y, int color) {
        m_280137_(font, text.getString(), x, y, color);
    }

    /** renderTooltip */
    public void m_280557_(Font font, Component text, int mouseX, int mouseY) {
        recordString(text.getString());
    }

    /** renderTooltip, of an item stack: its tooltip lines for the client's player (plain, not advanced), one a line */
    public void m_280153_(Font font, ItemStack stack, int mouseX, int mouseY) {
        m_280666_(font, stack.m_41651_(net.minecraft.client.Minecraft.m_91087_().f_91074_, () -> false), mouseX, mouseY);
    }

    /** renderItem */
    public void m_280480_(ItemStack stack, int x, int y) {
    }

    /** blit */
    public void m_280163_(ResourceLocation texture, int x, int y, float u, float v, int width, int height, int textureWidth, int textureHeight) {
    }

    /** enableScissor */
    public void m_280588_(int x1, int y1, int x2, int y2) {
    }

    /** disableScissor */
    public void m_280618_() {
    }

    /** renderComponentTooltip: one line a component */
    public void m_280666_(Font font, List<Component> lines, int mouseX, int mouseY) {
        for (Component line : lines) {
            recordString(line.getString());
        }
    }

    private final List<int[]> filledRects = new ArrayList<>();

    /** The rectangles filled so far, each as x1, y1, x2, y2 and the ARGB colour, so a HUD can be read. */
    public List<int[]> filledRects() {
        return filledRects;
    }
}
