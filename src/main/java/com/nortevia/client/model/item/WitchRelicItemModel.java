/*
 * Gives the witch relic item one fixed set of GeckoLib files in the imode namespace. The item
 * passed in is ignored, so every witch relic shares the same geometry, item texture and animation.
 */
package com.nortevia.client.model.item;

import com.nortevia.item.WitchRelicItem;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class WitchRelicItemModel extends GeoModel<WitchRelicItem> {

    @Override
    public ResourceLocation getModelResource(WitchRelicItem item) {
        return new ResourceLocation("imode", "geo/witch_relic.geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(WitchRelicItem item) {
        return new ResourceLocation("imode", "textures/item/witch_relic.png");
    }

    @Override
    public ResourceLocation getAnimationResource(WitchRelicItem item) {
        return new ResourceLocation("imode", "animations/witch_relic.animation.json");
    }
}
