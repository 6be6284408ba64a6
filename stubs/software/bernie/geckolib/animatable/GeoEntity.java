// Stand-in for GeckoLib 4: not the real GeoEntity; declares only what the mod uses.
package software.bernie.geckolib.animatable;

import net.minecraft.world.entity.Entity;
import software.bernie.geckolib.core.animatable.GeoAnimatable;

/** An animated entity. Client and server share the entity in the stand-in, so a trigger acts at once. */
public interface GeoEntity extends GeoAnimatable {
    /** Triggers a named animation on a controller of this entity. */
    default void triggerAnim(String controllerName, String animName) {
        getAnimatableInstanceCache().getManagerForId(((Entity) this).m_19879_()).tryTriggerAnimation(controllerName, animName);
    }

    @Override
    default double getTick(Object entity) {
        return ((Entity) entity).f_19797_;
    }
}
