/*
 * Maps the death knell item to one fixed set of GeckoLib files in the imode namespace. The item
 * instance passed in is not consulted, so every death knell renders with the same geometry,
 * texture and animation.
 */
package com.nortevia.client.model.item;

import com.nortevia.item.DeathKnellItem;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class DeathKnellItemModel extends GeoModel<DeathKnellItem> {
    @Override
    public ResourceLocation getModelResource(DeathKnellItem animatable) {
        return new ResourceLocation("imode", "geo/death_knell.geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(DeathKnellItem animatable) {
        return new ResourceLocation("imode", "textures/item/death_knell.png");
    }

    @Override
    public ResourceLocation getAnimationResource(DeathKnellItem animatable) {
        return new ResourceLocation("imode", "animations/death_knell.animation.json");
    }
}
