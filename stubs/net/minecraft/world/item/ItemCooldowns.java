// Stand-in for Minecraft 1.20.1: not the real ItemCooldowns; declares only what the mod uses.
package net.minecraft.world.item;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.HashMap;

/** Items a player may not use again until a tick count has passed, counted by the player's ticks. */
public class ItemCooldowns {
    private final Map<Item, Integer> endTicks = new IdentityHashMap<>();
    private int tickCount;

    /** isOnCooldown */
    public boolean m_41519_(Item item) {
        Integer end = endTicks.get(item);
        return end != null && end > tickCount;
    }

    /** addCooldown */
    public void m_41524_(Item item, int ticks) {
        endTicks.put(item, tickCount + ticks);
    }

    /** Advances the cooldown clock by one tick. */
    public void tick() {
        tickCount++;
        endTicks.values().removeIf(end -> end <= tickCount);
    }

    /** removeCooldown */
    public void m_41527_(Item item) {
        // Unlike Minecraft, removing a cooldown here sends no cooldown-ended notice.
        endTicks.remove(item);
    }

    /** tick */
    public void m_41518_() {
        tickCount++;
        endTicks.values().removeIf(end -> end <= tickCount);
    }
}
