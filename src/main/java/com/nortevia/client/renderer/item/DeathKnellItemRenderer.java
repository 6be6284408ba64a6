/*
 * Renders the Death Knell item with the GeckoLib item renderer, using its item model for all
 * geometry and animation.
 */
package com.nortevia.client.renderer.item;

import com.nortevia.client.model.item.DeathKnellItemModel;
import com.nortevia.item.DeathKnellItem;

import software.bernie.geckolib.renderer.GeoItemRenderer;

public class DeathKnellItemRenderer extends GeoItemRenderer<DeathKnellItem> {
    public DeathKnellItemRenderer() {
        super(new DeathKnellItemModel());
    }
}
