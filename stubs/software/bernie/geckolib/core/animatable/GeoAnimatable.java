// Stand-in for GeckoLib: not the real GeoAnimatable; declares only what the mod uses.
package software.bernie.geckolib.core.animatable;

public interface GeoAnimatable {
}
