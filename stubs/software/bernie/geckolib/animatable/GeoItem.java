// Stand-in for GeckoLib: not the real GeoItem; declares only what the mod uses.
package software.bernie.geckolib.animatable;

public interface GeoItem extends SingletonGeoAnimatable {
}
