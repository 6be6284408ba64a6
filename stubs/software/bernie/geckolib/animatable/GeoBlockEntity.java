// Stand-in for GeckoLib: not the real GeoBlockEntity; declares only what the mod uses.
package software.bernie.geckolib.animatable;

import software.bernie.geckolib.core.animatable.GeoAnimatable;
import net.minecraft.world.level.block.entity.BlockEntity;

public interface GeoBlockEntity extends GeoAnimatable {

    /** Triggers a named animation on a controller of this block entity; its instance id is its position. */
    default void triggerAnim(String controllerName, String animName) {
        // Local only; GeckoLib syncs server triggers to clients.
        getAnimatableInstanceCache().getManagerForId(((net.minecraft.world.level.block.entity.BlockEntity) this).m_58899_().m_121878_())
                .tryTriggerAnimation(controllerName, animName);
    }
}
