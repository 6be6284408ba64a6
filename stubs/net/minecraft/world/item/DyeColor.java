// Stand-in for Minecraft 1.20.1: not the real DyeColor; declares only what the mod uses.
package net.minecraft.world.item;

public enum DyeColor {
    WHITE,
    ORANGE,
    MAGENTA,
    LIGHT_BLUE,
    YELLOW,
    LIME,
    PINK,
    GRAY,
    LIGHT_GRAY,
    CYAN,
    PURPLE,
    BLUE,
    BROWN,
    GREEN,
    RED,
    BLACK;

    /** getName: lower case, as "light_blue" */
    public String m_41065_() {
        return name().toLowerCase(java.util.Locale.ROOT);
    }

    /** byName: the fallback when no colour has the name */
    public static DyeColor m_41057_(String name, DyeColor fallback) {
        for (DyeColor color : values()) {
            if (color.m_41065_().equals(name)) {
                return color;
            }
        }
        return fallback;
    }
}
