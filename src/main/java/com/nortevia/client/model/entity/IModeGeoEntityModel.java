/*
 * Builds the geometry, texture and animation paths for a living entity from the asset name it
 * reports. Each entity type therefore supplies its own files in the geo/, textures/entity/ and
 * animations/ folders of imode. The name is read again on every call rather than stored.
 */
package com.nortevia.client.model.entity;

import com.nortevia.entity.IModeGeoEntity;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

import software.bernie.geckolib.model.GeoModel;

public class IModeGeoEntityModel<T extends LivingEntity & IModeGeoEntity> extends GeoModel<T> {
    @Override
    public ResourceLocation getModelResource(T animatable) {
        return new ResourceLocation("imode", "geo/" + animatable.getGeoAssetName() + ".geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(T animatable) {
        return new ResourceLocation("imode", "textures/entity/" + animatable.getGeoAssetName() + ".png");
    }

    @Override
    public ResourceLocation getAnimationResource(T animatable) {
        return new ResourceLocation("imode", "animations/" + animatable.getGeoAssetName() + ".animation.json");
    }
}
