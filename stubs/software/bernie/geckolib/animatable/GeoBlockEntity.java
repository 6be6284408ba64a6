// Stand-in for GeckoLib: not the real GeoBlockEntity; declares only what the mod uses.
package software.bernie.geckolib.animatable;

import net.minecraft.world.level.block.entity.BlockEntity;
import software.bernie.geckolib.core.animatable.GeoAnimatable;

public interface GeoBlockEntity extends GeoAnimatable {

    /** Triggers a named animation on a controller of this block entity (its manager is keyed by its position). */
    default void triggerAnim(String controllerName, String animName) {
        getAnimatableInstanceCache().getManagerForId(((BlockEntity) this).m_58899_().m_121878_()).tryTriggerAnimation(controllerName, animName);
    }
}
