package com.nortevia.client.renderer.item;

import com.nortevia.client.model.item.IModeArmorModel;
import com.nortevia.item.IModeArmorItem;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.renderer.GeoArmorRenderer;

/**
 * Maps the armor model's bones onto the renderer's slots by bone name; a missing bone leaves its
 * slot null.
 */
public class IModeArmorRenderer extends GeoArmorRenderer<IModeArmorItem> {
    public IModeArmorRenderer() {
        super(new IModeArmorModel());
        this.head = (GeoBone) getGeoModel().getBone("armorHead").orElse(null);
        this.body = (GeoBone) getGeoModel().getBone("armorBody").orElse(null);
        this.rightArm = (GeoBone) getGeoModel().getBone("armorRightArm").orElse(null);
        this.leftArm = (GeoBone) getGeoModel().getBone("armorLeftArm").orElse(null);
        this.rightBoot = (GeoBone) getGeoModel().getBone("armorRightBoot").orElse(null);
        this.leftBoot = (GeoBone) getGeoModel().getBone("armorLeftBoot").orElse(null);
        // A model without a separate leg bone falls back to the boot bone, so the leg slot then
        // moves the same bone as the boot slot.
        this.rightLeg = (GeoBone) getGeoModel().getBone("armorRightLeg").orElse(this.rightBoot);
        this.leftLeg = (GeoBone) getGeoModel().getBone("armorLeftLeg").orElse(this.leftBoot);
    }
}
