// Stand-in for GeckoLib: not the real SingletonGeoAnimatable; declares only what the mod uses.
package software.bernie.geckolib.animatable;

import software.bernie.geckolib.core.animatable.GeoAnimatable;

public interface SingletonGeoAnimatable extends GeoAnimatable {
    /** Registers a singleton animatable for animation syncing (the stand-in shares it with its client already). */
    static void registerSyncedAnimatable(software.bernie.geckolib.core.animatable.GeoAnimatable animatable) {
    }

    /** Triggers a named animation on a controller of one instance (a stack's id); the entity is whom it concerns. */
    default void triggerAnim(net.minecraft.world.entity.Entity relatedEntity, long instanceId, String controllerName, String animName) {
        // Ignores relatedEntity; GeckoLib sends the trigger to its trackers.
        getAnimatableInstanceCache().getManagerForId(instanceId).tryTriggerAnimation(controllerName, animName);
    }
}
