// Stand-in for GeckoLib: not the real GeoModel; declares only what the mod uses.
package software.bernie.geckolib.model;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.BakedGeoModel;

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

    /** The model's bones by name; the stand-in loads no geometry, so a model has none. */
    private final java.util.Map<String, GeoBone> bones = new java.util.LinkedHashMap<>();

    /** The bone of that name, if the model has one. */
    public java.util.Optional<GeoBone> getBone(String name) {
        return java.util.Optional.ofNullable(bones.get(name));
    }

    /** The model as baked for drawing: its bones. */
    public BakedGeoModel getBakedModel(ResourceLocation location) {
        // Never fails here; GeckoLib throws when no model is loaded at that location.
        return new BakedGeoModel(new java.util.ArrayList<>(bones.values()));
    }
}
