// Stand-in for Forge: not the real LevelEvent; declares only what the mod uses.
package net.minecraftforge.event.level;

import net.minecraftforge.eventbus.api.Event;

public class LevelEvent extends Event {
    public static class Unload extends LevelEvent {
    }
}
