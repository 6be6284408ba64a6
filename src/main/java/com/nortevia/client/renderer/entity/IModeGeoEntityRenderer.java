package com.nortevia.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.nortevia.client.model.entity.IModeGeoEntityModel;
import com.nortevia.entity.IModeGeoEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.world.entity.LivingEntity;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

/**
 * The shared GeckoLib renderer of the mod's creatures. The per-type float is the shadow radius;
 * the model comes from IModeGeoEntityModel (paths from getGeoAssetName), is scaled by the
 * entity's getModelScale and turned by its getModelYawOffset.
 */
public class IModeGeoEntityRenderer<T extends LivingEntity & IModeGeoEntity> extends GeoEntityRenderer<T> {

    public IModeGeoEntityRenderer(EntityRendererProvider.Context context, float shadowRadius) {
        super(context, new IModeGeoEntityModel<>());
        // Set after the super call, for every entity this renderer draws.
        this.f_114477_ = shadowRadius;
    }

    @Override
    public void m_7392_(T entity, float entityYaw, float partialTick, PoseStack poseStack,
                        MultiBufferSource bufferSource, int packedLight) {
        // One renderer draws every entity of its type, so the scale is set again from each entity
        // before it is drawn.
        withScale(entity.getModelScale());
        // The entity's yaw offset is added to the yaw handed on to GeckoLib.
        super.m_7392_(entity, entityYaw + entity.getModelYawOffset(), partialTick, poseStack, bufferSource, packedLight);
    }
}
