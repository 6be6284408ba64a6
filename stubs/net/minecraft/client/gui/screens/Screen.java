// Stand-in for Minecraft 1.20.1: not the real Screen; only what the mod uses.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;

/** A screen: initialised with the window size when it opens. */
public abstract class Screen {
    /** title */
    protected final Component f_96539_;
    /** minecraft */
    protected Minecraft f_96541_;
    /** width */
    public int f_96543_;
    /** height */
    public int f_96544_;

    protected Screen(Component title) {
        this.f_96539_ = title;
    }

    /** getTitle */
    public Component m_96636_() {
        return f_96539_;
    }

    /** init, with the window size */
    public final void m_6575_(Minecraft minecraft, int width, int height) {
        this.f_96541_ = minecraft;
        this.f_96543_ = width;
        this.f_96544_ = height;
        m_7856_();
    }

    /** init */
    protected void m_7856_() {
    }

    /** removed */
    public void m_7861_() {
    }

    /** font */
    protected Font f_96547_ = Minecraft.m_91087_().f_91062_;
    private final List<AbstractWidget> widgets = new ArrayList<>();

    /** addRenderableWidget */
    protected <T extends AbstractWidget> T m_142416_(T widget) {
        widgets.add(widget);
        return widget;
    }

    /** The widgets added to this screen, in order. */
    public List<AbstractWidget> widgets() {
        return List.copyOf(widgets);
    }

    /** render: draws the widgets */
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        for (AbstractWidget widget : widgets) {
            widget.m_88315_(graphics, mouseX, mouseY, partialTick);
        }
    }

    /** renderBackground */
    public void m_280273_(GuiGraphics graphics) {
    }

    /** mouseClicked: the first widget under the mouse takes the click */
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        for (AbstractWidget widget : widgets) {
            if (widget.m_6375_(mouseX, mouseY, button)) {
                return true;
            }
        }
        return false;
    }

    /** keyPressed: Escape closes the screen */
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 256 && m_6913_()) {
            m_7379_();
            return true;
        }
        // Every widget is offered the key, in order. Minecraft offers it only to the focused one.
        for (AbstractWidget widget : widgets) {
            if (widget.m_7933_(keyCode, scanCode, modifiers)) {
                return true;
            }
        }
        return false;
    }

    /** shouldCloseOnEsc */
    public boolean m_6913_() {
        return true;
    }

    /** onClose */
    public void m_7379_() {
        // Closes only while this is the shown screen. Minecraft clears the screen whatever is
        // shown.
        if (f_96541_ != null && f_96541_.f_91080_ == this) {
            f_96541_.m_91152_(null);
        }
    }

    /** isPauseScreen */
    public boolean m_7043_() {
        return true;
    }

    /** mouseReleased */
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        return false;
    }

    /** mouseDragged */
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return false;
    }

    /** mouseScrolled */
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        return false;
    }

    /** charTyped */
    public boolean m_5534_(char codePoint, int modifiers) {
        // Typed characters reach no widget here. Minecraft passes them to the focused one.
        return false;
    }

    /** tick */
    public void m_86600_() {
    }

    /** Whether a shift key is held; the stand-in client has no keyboard, so a driver sets it. */
    private static boolean shiftDown;

    /** hasShiftDown */
    public static boolean m_96638_() {
        return shiftDown;
    }

    /** Holds or releases shift on the stand-in client. */
    public static void setShiftDown(boolean down) {
        shiftDown = down;
    }
}
