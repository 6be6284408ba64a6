// Stand-in for GeckoLib 4: not the real InstancedAnimatableInstanceCache; declares only what the mod uses.
package software.bernie.geckolib.core.animatable.instance;

import software.bernie.geckolib.core.animatable.GeoAnimatable;

/** The cache of an animatable that is itself one instance (an entity, a block entity). */
public class InstancedAnimatableInstanceCache extends AnimatableInstanceCache {
    /**
     * GeckoLib's keeps one manager, ignoring ids.
     */
    public InstancedAnimatableInstanceCache(GeoAnimatable animatable) {
        super(animatable);
    }
}
