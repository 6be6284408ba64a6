/*
 * Derives the grimoire item's geometry, texture and animation paths from the name its getAssetName
 * returns. Several grimoire items can share this model while each loads its own files, with the
 * texture looked up under textures/item/.
 */
package com.nortevia.client.model.item;

import com.nortevia.item.GrimoireItem;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class GrimoireItemModel extends GeoModel<GrimoireItem> {

    @Override
    public ResourceLocation getModelResource(GrimoireItem animatable) {
        return new ResourceLocation("imode", "geo/" + animatable.getAssetName() + ".geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(GrimoireItem animatable) {
        return new ResourceLocation("imode", "textures/item/" + animatable.getAssetName() + ".png");
    }

    @Override
    public ResourceLocation getAnimationResource(GrimoireItem animatable) {
        return new ResourceLocation("imode", "animations/" + animatable.getAssetName() + ".animation.json");
    }
}
