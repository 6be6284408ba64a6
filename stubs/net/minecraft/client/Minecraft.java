// Stand-in for Minecraft 1.20.1: not the real Minecraft; only what the mod uses.
package net.minecraft.client;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;

/** The client of this process: its level, player and open screen. */
public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    /** level */
    public ClientLevel f_91073_;
    /** player */
    public LocalPlayer f_91074_;
    /** screen */
    public Screen f_91080_;

    /** getInstance */
    public static Minecraft m_91087_() {
        return INSTANCE;
    }

    /** setScreen: the old screen is removed, the new one initialised */
    public void m_91152_(Screen screen) {
        if (f_91080_ != null) {
            f_91080_.m_7861_();
        }
        f_91080_ = screen;
        if (screen != null) {
            screen.m_6575_(this, 854, 480);
        }
    }
}
