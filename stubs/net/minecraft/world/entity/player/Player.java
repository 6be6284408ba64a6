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

    private final Abilities abilities = new Abilities();
    private final net.minecraft.world.food.FoodData foodData = new net.minecraft.world.food.FoodData();
    private com.mojang.authlib.GameProfile gameProfile;
    private boolean spectator;

    /** getGameProfile */
    public com.mojang.authlib.GameProfile m_36316_() {
        if (gameProfile == null) {
            gameProfile = new com.mojang.authlib.GameProfile(m_20148_(), name);
        }
        return gameProfile;
    }

    /** getAbilities: creative players build instantly */
    public Abilities m_150110_() {
        abilities.f_35937_ = m_7500_();
        return abilities;
    }

    /** getFoodData */
    public net.minecraft.world.food.FoodData m_36324_() {
        return foodData;
    }

    /** causeFoodExhaustion: none while invulnerable */
    public void m_36399_(float exhaustion) {
        if (!abilities.f_35934_) {
            foodData.m_38703_(exhaustion);
        }
    }

    /** isSpectator */
    public boolean m_5833_() {
        return spectator;
    }

    /** Switches spectator mode (the stand-in's game mode). */
    public void setSpectator(boolean value) {
        spectator = value;
    }
}
