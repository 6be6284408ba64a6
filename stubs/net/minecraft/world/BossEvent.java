// Stand-in for Minecraft 1.20.1: not the real BossEvent; declares only what the mod uses.
package net.minecraft.world;

import net.minecraft.network.chat.Component;
import java.util.UUID;

public abstract class BossEvent {
    public enum BossBarColor { RED, YELLOW, PURPLE, WHITE }

    public enum BossBarOverlay { PROGRESS, NOTCHED_10 }

    /**
     * The id is a random UUID made here, unlike Minecraft, whose constructor takes the id as an
     * argument.
     */
    private final UUID id = UUID.randomUUID();
    protected Component f_18840_;
    protected float f_146638_ = 1.0F;
    protected BossBarColor f_18842_;
    protected BossBarOverlay f_18843_;

    protected BossEvent(Component name, BossBarColor color, BossBarOverlay overlay) {
        this.f_18840_ = name;
        this.f_18842_ = color;
        this.f_18843_ = overlay;
    }

    /** getId */
    public UUID m_18860_() {
        return id;
    }

    /** getName */
    public Component m_18861_() {
        return f_18840_;
    }

    /** setName */
    public void m_6456_(Component name) {
        f_18840_ = name;
    }

    /** getProgress */
    public float m_142717_() {
        return f_146638_;
    }

    /** setProgress */
    public void m_142711_(float progress) {
        f_146638_ = progress;
    }

    /** getColor */
    public BossBarColor m_18862_() {
        return f_18842_;
    }
}
