// Stand-in for GeckoLib 4: not the real GeoAnimatable; declares only what the mod uses.
package software.bernie.geckolib.core.animatable;

import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;

/** Anything GeckoLib animates. */
public interface GeoAnimatable {
    /** Registers the animatable's controllers. */
    void registerControllers(AnimatableManager.ControllerRegistrar controllers);

    /** The animatable's cache of managers. */
    AnimatableInstanceCache getAnimatableInstanceCache();

    /** The animatable's age in ticks, for animation timing. */
    default double getTick(Object object) {
        // Abstract in GeckoLib, with no default.
        return 0.0;
    }
}
