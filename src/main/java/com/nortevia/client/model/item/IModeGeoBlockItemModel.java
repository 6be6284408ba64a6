/*
 * Builds GeckoLib paths for a block's item form from its asset name. The texture is read from
 * textures/block/ rather than textures/item/, so the item reuses the same texture file as the
 * placed block and needs no separate item texture.
 */
package com.nortevia.client.model.item;

import com.nortevia.item.IModeGeoBlockItem;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class IModeGeoBlockItemModel extends GeoModel<IModeGeoBlockItem> {
    @Override
    public ResourceLocation getModelResource(IModeGeoBlockItem animatable) {
        return new ResourceLocation("imode", "geo/" + animatable.getAssetName() + ".geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(IModeGeoBlockItem animatable) {
        String assetName = animatable.getAssetName();
        return new ResourceLocation("imode", "textures/block/" + assetName + ".png");
    }

    @Override
    public ResourceLocation getAnimationResource(IModeGeoBlockItem animatable) {
        return new ResourceLocation("imode", "animations/" + animatable.getAssetName() + ".animation.json");
    }
}
