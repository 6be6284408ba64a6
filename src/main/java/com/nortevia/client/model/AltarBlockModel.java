/*
 * Points the altar block entity at one fixed set of GeckoLib geometry, texture and animation files
 * in the imode namespace. Every method ignores the entity passed in, so all altars share one asset
 * set.
 */
package com.nortevia.client.model;

import com.nortevia.block.entity.AltarBlockEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class AltarBlockModel extends GeoModel<AltarBlockEntity> {

    @Override
    public ResourceLocation getModelResource(AltarBlockEntity animatable) {
        return new ResourceLocation("imode", "geo/altar.geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(AltarBlockEntity animatable) {
        return new ResourceLocation("imode", "textures/block/altar.png");
    }

    @Override
    public ResourceLocation getAnimationResource(AltarBlockEntity animatable) {
        return new ResourceLocation("imode", "animations/altar.animation.json");
    }
}
