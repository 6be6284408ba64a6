// Stand-in for GeckoLib: not the real SingletonGeoAnimatable; declares only what the mod uses.
package software.bernie.geckolib.animatable;

import software.bernie.geckolib.core.animatable.GeoAnimatable;

public interface SingletonGeoAnimatable extends GeoAnimatable {
    /** Registers a singleton animatable for animation syncing (the stand-in shares it with its client already). */
    static void registerSyncedAnimatable(software.bernie.geckolib.core.animatable.GeoAnimatable animatable) {
    }
}
