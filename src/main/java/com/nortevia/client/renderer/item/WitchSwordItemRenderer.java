/*
 * Renders the Witch Sword item through the GeckoLib item renderer, drawing it from its own item
 * model.
 */
package com.nortevia.client.renderer.item;

import com.nortevia.client.model.item.WitchSwordItemModel;
import com.nortevia.item.WitchSwordItem;

import software.bernie.geckolib.renderer.GeoItemRenderer;

public class WitchSwordItemRenderer extends GeoItemRenderer<WitchSwordItem> {
    public WitchSwordItemRenderer() {
        super(new WitchSwordItemModel());
    }
}
