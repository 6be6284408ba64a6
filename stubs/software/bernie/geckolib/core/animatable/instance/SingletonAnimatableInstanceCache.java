// Stand-in for GeckoLib 4: not the real SingletonAnimatableInstanceCache; declares only what the mod uses.
package software.bernie.geckolib.core.animatable.instance;

import software.bernie.geckolib.core.animatable.GeoAnimatable;

/** The cache of a singleton animatable (an item): one manager per stack id. */
public class SingletonAnimatableInstanceCache extends AnimatableInstanceCache {
    public SingletonAnimatableInstanceCache(GeoAnimatable animatable) {
        super(animatable);
    }
}
