// Stand-in for GeckoLib: not the real GeoModel; declares only what the mod uses.
package software.bernie.geckolib.model;

import net.minecraft.resources.ResourceLocation;
import software.bernie.geckolib.core.animatable.GeoAnimatable;

/** Where an animatable's geometry, texture and animations are found. */
public abstract class GeoModel<T extends GeoAnimatable> {
    /** The geometry file. */
    public abstract ResourceLocation getModelResource(T animatable);

    /** The texture. */
    public abstract ResourceLocation getTextureResource(T animatable);

    /** The animation file. */
    public abstract ResourceLocation getAnimationResource(T animatable);
}
