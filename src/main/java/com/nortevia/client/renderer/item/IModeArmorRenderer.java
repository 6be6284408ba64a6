/*
 * Builds the GeckoLib armor renderer and binds each armor slot's bone by a fixed name in the
 * model. A bone that the model lacks is stored as null. Each leg bone falls back to its boot bone,
 * so a model with only boot bones still fills the leg slots.
 */
package com.nortevia.client.renderer.item;

import com.nortevia.client.model.item.IModeArmorModel;
import com.nortevia.item.IModeArmorItem;

import software.bernie.geckolib.renderer.GeoArmorRenderer;

public class IModeArmorRenderer extends GeoArmorRenderer<IModeArmorItem> {
    public IModeArmorRenderer() {
        super(new IModeArmorModel());
        this.head = getGeoModel().getBone("armorHead").orElse(null);
        this.body = getGeoModel().getBone("armorBody").orElse(null);
        this.rightArm = getGeoModel().getBone("armorRightArm").orElse(null);
        this.leftArm = getGeoModel().getBone("armorLeftArm").orElse(null);
        this.rightBoot = getGeoModel().getBone("armorRightBoot").orElse(null);
        this.leftBoot = getGeoModel().getBone("armorLeftBoot").orElse(null);
        // Leg lookups run after the boot lookups because they reuse the boot bones as defaults.
        this.rightLeg = getGeoModel().getBone("armorRightLeg").orElse(this.rightBoot);
        this.leftLeg = getGeoModel().getBone("armorLeftLeg").orElse(this.leftBoot);
    }
}
