// Stand-in for Forge: not the real ExplosionEvent; declares only what the mod uses.
package net.minecraftforge.event.level;

import net.minecraftforge.eventbus.api.Event;

public class ExplosionEvent extends Event {
    public static class Start extends ExplosionEvent {
    }

    public static class Detonate extends ExplosionEvent {
    }
}
