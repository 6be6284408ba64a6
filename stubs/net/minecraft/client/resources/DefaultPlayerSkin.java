// Stand-in for Minecraft 1.20.1: not the real DefaultPlayerSkin; declares only what the mod uses.
package net.minecraft.client.resources;

import java.util.UUID;

import net.minecraft.resources.ResourceLocation;

public class DefaultPlayerSkin {

    private static final ResourceLocation STEVE = new ResourceLocation("minecraft", "textures/entity/player/wide/steve.png");
    private static final ResourceLocation ALEX = new ResourceLocation("minecraft", "textures/entity/player/slim/alex.png");

    /** getDefaultSkin: one of the two default skins, chosen by the player's id */
    public static ResourceLocation m_118627_(UUID id) {
        // Only two skins here; Minecraft chooses among more default skins.
        return (id.hashCode() & 1) == 0 ? STEVE : ALEX;
    }
}
