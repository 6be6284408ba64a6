/*
 * Gives the witch sword item one fixed set of GeckoLib files under the imode namespace. The item
 * argument is unused, so all witch swords share one geometry, item texture and animation.
 */
package com.nortevia.client.model.item;

import com.nortevia.item.WitchSwordItem;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class WitchSwordItemModel extends GeoModel<WitchSwordItem> {

    @Override
    public ResourceLocation getModelResource(WitchSwordItem item) {
        return new ResourceLocation("imode", "geo/witch_sword.geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(WitchSwordItem item) {
        return new ResourceLocation("imode", "textures/item/witch_sword.png");
    }

    @Override
    public ResourceLocation getAnimationResource(WitchSwordItem item) {
        return new ResourceLocation("imode", "animations/witch_sword.animation.json");
    }
}
