// Stand-in for Minecraft 1.20.1: not the real BossEvent; declares only what the mod uses.
package net.minecraft.world;

public abstract class BossEvent {
    public enum BossBarColor { RED, YELLOW, PURPLE, WHITE }

    public enum BossBarOverlay { PROGRESS, NOTCHED_10 }
}
