// Stand-in for Forge: not the real RenderGuiEvent; declares only what the mod uses.
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.Event;

public abstract class RenderGuiEvent extends Event {
    public static class Post extends RenderGuiEvent {
    }
}
