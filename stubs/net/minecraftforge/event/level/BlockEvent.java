// Stand-in for Forge: not the real BlockEvent; declares only what the mod uses.
package net.minecraftforge.event.level;

import net.minecraftforge.eventbus.api.Event;

public class BlockEvent extends Event {
    public static class BreakEvent extends BlockEvent {
    }

    public static class EntityPlaceEvent extends BlockEvent {
    }

    public static class BlockToolModificationEvent extends BlockEvent {
    }
}
