package com.nortevia.client.renderer.entity;

import com.nortevia.client.model.entity.IModeGeoEntityModel;
import com.nortevia.entity.IModeGeoEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.world.entity.LivingEntity;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

/**
 * The shared GeckoLib renderer for the mod's creatures: every type draws through
 * IModeGeoEntityModel, so its geo, texture and animation files follow its asset name. The float
 * each registration passes is the shadow radius under the creature.
 */
public class IModeGeoEntityRenderer<T extends LivingEntity & IModeGeoEntity> extends GeoEntityRenderer<T> {

    public IModeGeoEntityRenderer(EntityRendererProvider.Context context, float shadowRadius) {
        super(context, new IModeGeoEntityModel<>());
        this.f_114477_ = shadowRadius;
    }
}
