// Stand-in for Minecraft 1.20.1: not the real PlayerInfo; declares only what the mod uses.
package net.minecraft.client.multiplayer;

import java.util.UUID;

import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.resources.ResourceLocation;

public class PlayerInfo {

    private final UUID id;
    private ResourceLocation skin;

    public PlayerInfo(UUID id) {
        this.id = id;
    }

    /** Sets the skin the server sent for this player (the stand-in's own step). */
    public void setSkin(ResourceLocation skin) {
        this.skin = skin;
    }

    /** getSkinLocation: the player's own skin, else the default skin for the id */
    public ResourceLocation m_105337_() {
        return skin != null ? skin : DefaultPlayerSkin.m_118627_(id);
    }
}
