/*
 * Resolves armor geometry and texture under geo/armor/ and textures/armor/ from each item's armor
 * asset name. All armor items share the single armor_empty animation file, so an armor piece needs
 * only its own geometry and texture.
 */
package com.nortevia.client.model.item;

import com.nortevia.item.IModeArmorItem;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class IModeArmorModel extends GeoModel<IModeArmorItem> {

    @Override
    public ResourceLocation getModelResource(IModeArmorItem animatable) {
        return new ResourceLocation("imode", "geo/armor/" + animatable.getArmorAssetName() + ".geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(IModeArmorItem animatable) {
        return new ResourceLocation("imode", "textures/armor/" + animatable.getArmorAssetName() + ".png");
    }

    @Override
    public ResourceLocation getAnimationResource(IModeArmorItem animatable) {
        return new ResourceLocation("imode", "animations/armor_empty.animation.json");
    }
}
