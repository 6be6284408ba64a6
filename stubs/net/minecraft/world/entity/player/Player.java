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

    private final Abilities abilities = new Abilities();
    private final net.minecraft.world.food.FoodData foodData = new net.minecraft.world.food.FoodData();
    private net.minecraft.world.level.GameType gameMode = net.minecraft.world.level.GameType.SURVIVAL;
    private com.mojang.authlib.GameProfile gameProfile;

    /** getGameProfile */
    public com.mojang.authlib.GameProfile m_36316_() {
        if (gameProfile == null) {
            gameProfile = new com.mojang.authlib.GameProfile(m_20148_(), name);
        }
        return gameProfile;
    }

    /** getAbilities */
    public Abilities m_150110_() {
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

    /** The player's game mode; setting it updates the abilities. */
    public net.minecraft.world.level.GameType gameMode() {
        return gameMode;
    }

    public void setGameMode(net.minecraft.world.level.GameType mode) {
        gameMode = mode;
        mode.m_46398_(abilities);
    }

    /** isCreative */
    public boolean m_7500_() {
        return gameMode == net.minecraft.world.level.GameType.CREATIVE;
    }

    /** isSpectator */
    public boolean m_5833_() {
        return gameMode == net.minecraft.world.level.GameType.SPECTATOR;
    }

    /** displayClientMessage: chat, or the action bar; the stand-in shows both as the player's messages */
    public void m_5661_(Component message, boolean actionBar) {
        m_213846_(message);
    }
}
