// Stand-in for Forge: not the real PlayerEvent; declares only what the mod uses.
package net.minecraftforge.event.entity.player;

import net.minecraftforge.event.entity.living.LivingEvent;

public class PlayerEvent extends LivingEvent {
    public static class Clone extends PlayerEvent {
    }

    public static class ItemCraftedEvent extends PlayerEvent {
    }

    public static class PlayerChangedDimensionEvent extends PlayerEvent {
    }

    public static class PlayerLoggedInEvent extends PlayerEvent {
    }

    public static class PlayerLoggedOutEvent extends PlayerEvent {
    }

    public static class PlayerRespawnEvent extends PlayerEvent {
    }

    public static class StartTracking extends PlayerEvent {
    }

    public static class StopTracking extends PlayerEvent {
    }
}
