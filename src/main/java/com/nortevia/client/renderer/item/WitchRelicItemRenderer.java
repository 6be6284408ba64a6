/*
 * Renders the Witch Relic item through the GeckoLib item renderer, drawing it from its own item
 * model.
 */
package com.nortevia.client.renderer.item;

import com.nortevia.client.model.item.WitchRelicItemModel;
import com.nortevia.item.WitchRelicItem;

import software.bernie.geckolib.renderer.GeoItemRenderer;

public class WitchRelicItemRenderer extends GeoItemRenderer<WitchRelicItem> {
    public WitchRelicItemRenderer() {
        super(new WitchRelicItemModel());
    }
}
