// Stand-in for GeckoLib: not the real GeoItem; declares only what the mod uses.
package software.bernie.geckolib.animatable;

import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;

public interface GeoItem extends SingletonGeoAnimatable {
    /** The stack's animatable id, kept in its tag; a new one is assigned on first use. */
    static long getOrAssignId(ItemStack stack, ServerLevel level) {
        CompoundTag tag = stack.m_41784_();
        if (!tag.m_128441_(GeoItemIds.TAG)) {
            // Resets each run and ignores the level, unlike GeckoLib's level-saved counter.
            tag.m_128356_(GeoItemIds.TAG, GeoItemIds.NEXT.incrementAndGet());
        }
        return tag.m_128454_(GeoItemIds.TAG);
    }
}

/** The ids handed to stacks so far. */
final class GeoItemIds {
    static final String TAG = "GeckoLibID";
    static final AtomicLong NEXT = new AtomicLong();

    private GeoItemIds() {
    }
}
