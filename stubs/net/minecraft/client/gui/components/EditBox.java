// Stand-in for Minecraft 1.20.1: not the real EditBox; declares only what the mod uses.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    private String value = "";
    private int maxLength = 32;
    private Consumer<String> responder;

    /** setMaxLength: a longer value is cut to the new length */
    public void m_94199_(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) {
            setValueAndRespond(value.substring(0, maxLength));
        }
    }

    /** setValue: cut to the max length; the responder hears the change */
    public void m_94144_(String text) {
        String next = text == null ? "" : text;
        setValueAndRespond(next.length() > maxLength ? next.substring(0, maxLength) : next);
    }

    /** getValue */
    public String m_94155_() {
        return value;
    }

    /** setResponder */
    public void m_94151_(Consumer<String> responder) {
        this.responder = responder;
    }

    /** tick */
    public void m_94120_() {
    }

    /** charTyped: appends the character while focused, if it fits */
    @Override
    public boolean m_5534_(char codePoint, int modifiers) {
        if (!m_93696_() || Character.isISOControl(codePoint) || codePoint == '\u00a7') {
            return false;
        }
        // Appends at the end, where Minecraft inserts at the cursor.
        if (value.length() < maxLength) {
            setValueAndRespond(value + codePoint);
        }
        return true;
    }

    /** keyPressed: backspace removes the last character while focused */
    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (!m_93696_()) {
            return false;
        }
        if (keyCode == 259) {
            if (!value.isEmpty()) {
                setValueAndRespond(value.substring(0, value.length() - 1));
            }
            return true;
        }
        return false;
    }

    /** Clicking the box focuses it. */
    @Override
    public void m_5716_(double mouseX, double mouseY) {
        m_93692_(true);
    }

    private void setValueAndRespond(String next) {
        // The responder hears only a real change here. Minecraft's setValue calls it even when the
        // text is unchanged.
        if (!next.equals(value)) {
            value = next;
            if (responder != null) {
                responder.accept(value);
            }
        }
    }
}
