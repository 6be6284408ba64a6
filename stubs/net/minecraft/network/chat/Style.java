// Stand-in for Minecraft 1.20.1: not the real Style; only what the mod uses.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

/** Colour and decorations of a component; immutable. */
public final class Style {
    /** EMPTY */
    public static final Style f_131099_ = new Style(null, false, false, null, null);

    private final ChatFormatting color;
    private final boolean bold;
    private final boolean underlined;
    private final ClickEvent clickEvent;
    private final HoverEvent hoverEvent;

    private Style(ChatFormatting color, boolean bold, boolean underlined, ClickEvent clickEvent, HoverEvent hoverEvent) {
        this.color = color;
        this.bold = bold;
        this.underlined = underlined;
        this.clickEvent = clickEvent;
        this.hoverEvent = hoverEvent;
    }

    public ChatFormatting getColor() {
        return color;
    }

    /** withColor */
    public Style m_131140_(ChatFormatting value) {
        return new Style(value, bold, underlined, clickEvent, hoverEvent);
    }

    /** withUnderlined */
    public Style m_131162_(boolean value) {
        return new Style(color, bold, value, clickEvent, hoverEvent);
    }

    /** withClickEvent */
    public Style m_131142_(ClickEvent value) {
        return new Style(color, bold, underlined, value, hoverEvent);
    }

    /** withHoverEvent */
    public Style m_131144_(HoverEvent value) {
        return new Style(color, bold, underlined, clickEvent, value);
    }

    /** applyFormat */
    public Style m_131157_(ChatFormatting format) {
        if (format.m_126664_()) {
            return m_131140_(format);
        }
        return switch (format) {
            case BOLD -> new Style(color, true, underlined, clickEvent, hoverEvent);
            case UNDERLINE -> m_131162_(true);
            case RESET -> f_131099_;
            default -> this;
        };
    }

    public ClickEvent getClickEvent() {
        return clickEvent;
    }

    public HoverEvent getHoverEvent() {
        return hoverEvent;
    }
}
