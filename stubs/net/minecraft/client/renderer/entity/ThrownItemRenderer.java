// Stand-in for Minecraft 1.20.1: not the real ThrownItemRenderer; declares only what the mod uses.
package net.minecraft.client.renderer.entity;

import net.minecraft.world.entity.Entity;

public class ThrownItemRenderer<T extends Entity> extends EntityRenderer<T> {

    private final float scale;
    private final boolean fullBright;

    public ThrownItemRenderer(EntityRendererProvider.Context context, float scale, boolean fullBright) {
        this.scale = scale;
        this.fullBright = fullBright;
    }
}
