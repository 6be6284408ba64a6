// Stand-in for GeckoLib 4: not the real AnimatableManager; declares only what the mod uses.
package software.bernie.geckolib.core.animation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import software.bernie.geckolib.core.animatable.GeoAnimatable;

/** The controllers of one animatable instance, registered by the animatable itself. */
public class AnimatableManager<T extends GeoAnimatable> {
    public record ControllerRegistrar(List<AnimationController<? extends GeoAnimatable>> controllers) {
        /** Adds controllers. */
        public ControllerRegistrar add(AnimationController<?>... added) {
            for (AnimationController<?> controller : added) {
                controllers.add(controller);
            }
            return this;
        }
    }

    private final Map<String, AnimationController<? extends GeoAnimatable>> controllers = new LinkedHashMap<>();

    public AnimatableManager(GeoAnimatable animatable) {
        ControllerRegistrar registrar = new ControllerRegistrar(new ArrayList<>());
        animatable.registerControllers(registrar);
        for (AnimationController<? extends GeoAnimatable> controller : registrar.controllers()) {
            controllers.put(controller.getName(), controller);
        }
    }

    /** The controllers by name. */
    public Map<String, AnimationController<? extends GeoAnimatable>> getAnimationControllers() {
        return controllers;
    }

    /** Triggers a named animation on a controller, or on every controller when the name is null. */
    public void tryTriggerAnimation(String controllerName, String animName) {
        for (AnimationController<? extends GeoAnimatable> controller : controllers.values()) {
            if (controllerName == null || controller.getName().equals(controllerName)) {
                if (controller.tryTriggerAnimation(animName) && controllerName != null) {
                    return;
                }
            }
        }
    }
}
