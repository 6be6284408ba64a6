// Stand-in for Forge: not the real RenderLevelStageEvent; declares only what the mod uses.
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.Event;

public class RenderLevelStageEvent extends Event {
    // A class with named stage instances (not an enum); the instances are members, added with the members.
    public static class Stage {
    }
}
