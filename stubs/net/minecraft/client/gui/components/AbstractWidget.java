// Stand-in for Minecraft 1.20.1: not the real AbstractWidget; declares only what the mod uses.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/** A widget on a screen: its box and its message; drawing records the message. */
public abstract class AbstractWidget {
    /** x */
    protected int f_93620_;
    /** y */
    protected int f_93621_;
    /** width */
    protected int f_93618_;
    /** height */
    protected int f_93619_;
    /** active */
    public boolean f_93623_ = true;
    /** visible */
    public boolean f_93624_ = true;
    private Component message;

    protected AbstractWidget(int x, int y, int width, int height, Component message) {
        this.f_93620_ = x;
        this.f_93621_ = y;
        this.f_93618_ = width;
        this.f_93619_ = height;
        this.message = message;
    }

    /** getMessage */
    public Component m_6035_() {
        return message;
    }

    /** setMessage */
    public void m_93666_(Component message) {
        this.message = message;
    }

    /** getX */
    public int m_252754_() {
        return f_93620_;
    }

    /** getY */
    public int m_252907_() {
        return f_93621_;
    }

    /** getWidth */
    public int m_5711_() {
        return f_93618_;
    }

    /** render */
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (f_93624_ && message != null) {
            graphics.m_280653_(net.minecraft.client.Minecraft.m_91087_().f_91062_, message, f_93620_ + f_93618_ / 2, f_93621_ + (f_93619_ - 8) / 2, 0xFFFFFF);
        }
    }

    /** isMouseOver */
    public boolean m_5953_(double mouseX, double mouseY) {
        // Inactive widgets count as hovered here; Minecraft's isMouseOver also requires active.
        return f_93624_ && mouseX >= f_93620_ && mouseY >= f_93621_ && mouseX < f_93620_ + f_93618_ && mouseY < f_93621_ + f_93619_;
    }

    /** mouseClicked: a left click inside an active widget clicks it */
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (f_93623_ && button == 0 && m_5953_(mouseX, mouseY)) {
            // No click sound here; Minecraft plays the down sound before onClick.
            m_5716_(mouseX, mouseY);
            return true;
        }
        return false;
    }

    /** onClick */
    public void m_5716_(double mouseX, double mouseY) {
    }

    /** keyPressed */
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        return false;
    }

    private boolean focused;

    /** setFocused */
    public void m_93692_(boolean focused) {
        this.focused = focused;
    }

    /** isFocused */
    public boolean m_93696_() {
        return focused;
    }

    /** charTyped */
    public boolean m_5534_(char codePoint, int modifiers) {
        return false;
    }
}
