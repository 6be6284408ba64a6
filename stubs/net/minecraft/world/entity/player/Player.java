// Stand-in for Minecraft 1.20.1: not the real Player; only what the mod uses.
package net.minecraft.world.entity.player;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/** A player, known by name. */
public abstract class Player extends LivingEntity {
    private final String name;

    protected Player(Level level, String name) {
        super(null, level);
        this.name = name;
    }

    /** getScoreboardName */
    public String getScoreboardName() {
        return name;
    }

    @Override
    public Component m_7755_() {
        return Component.m_237113_(name);
    }

    /** sendSystemMessage */
    public void m_213846_(Component message) {
    }

    private boolean creative;

    /** isCreative */
    public boolean m_7500_() {
        return creative;
    }

    /** Switches creative mode (the stand-in's game mode). */
    public void setCreative(boolean value) {
        creative = value;
    }

    /** displayClientMessage: the action bar is shown as chat in the stand-in */
    public void m_5661_(Component message, boolean actionBar) {
        m_213846_(message);
    }
}
