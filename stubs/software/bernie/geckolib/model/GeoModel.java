// Stand-in for GeckoLib: not the real GeoModel; declares only what the mod uses.
package software.bernie.geckolib.model;

import software.bernie.geckolib.core.animatable.GeoAnimatable;

public abstract class GeoModel<T extends GeoAnimatable> {
}
