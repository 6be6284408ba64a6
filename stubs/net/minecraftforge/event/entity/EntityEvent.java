// Stand-in for Forge: not the real EntityEvent; declares only what the mod uses.
package net.minecraftforge.event.entity;

import net.minecraftforge.eventbus.api.Event;

public class EntityEvent extends Event {
    public static class Size extends EntityEvent {
    }
}
