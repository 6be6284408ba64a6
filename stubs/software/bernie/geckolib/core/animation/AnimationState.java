// Stand-in for GeckoLib: not the real AnimationState; declares only what the mod uses.
package software.bernie.geckolib.core.animation;

import software.bernie.geckolib.core.animatable.GeoAnimatable;

public class AnimationState<T extends GeoAnimatable> {
}
