// Stand-in for Minecraft 1.20.1: not the real EntityRenderDispatcher; declares only what the mod uses.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;

/** Draws entities with their renderers; the stand-in draws nothing. */
public class EntityRenderDispatcher {
    /** render */
    public <E extends Entity> void m_114384_(E entity, double x, double y, double z, float yaw, float partialTick, PoseStack poseStack,
                                            MultiBufferSource bufferSource, int packedLight) {
    }
}
