/*
 * Contract for GeckoLib entities naming their model asset, with defaults for yaw offset, scale and
 * translucent rendering.
 */
package com.nortevia.entity;

import software.bernie.geckolib.core.animatable.GeoAnimatable;

public interface IModeGeoEntity extends GeoAnimatable {
    String getGeoAssetName();

    default float getModelYawOffset() {
        return 180.0F;
    }

    default float getModelScale() {
        return 1.0F;
    }

    default boolean useTranslucentRender() {
        return false;
    }
}
