/*
 * Draws nothing: the m_7392_ override receives the pose stack and buffers, but its body is empty
 * and it does not call the parent, so entities bound to this renderer show no model.
 */
package com.nortevia.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

public class EmptyEntityRenderer<T extends Entity> extends EntityRenderer<T> {
    private static final ResourceLocation TEXTURE = new ResourceLocation("imode", "textures/entity/empty.png");

    public EmptyEntityRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public void m_7392_(T pEntity, float pEntityYaw, float pPartialTick, PoseStack pPoseStack, MultiBufferSource pBuffer, int pPackedLight){

    }

    @Override
    public ResourceLocation m_5478_(T pEntity){
        // The same fixed location is returned for every entity, and the empty override above never
        // draws with it.
        return TEXTURE;
    }
}
