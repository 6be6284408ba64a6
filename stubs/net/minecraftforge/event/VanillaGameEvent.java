// Stand-in for Forge: not the real VanillaGameEvent; declares only what the mod uses.
package net.minecraftforge.event;

import net.minecraftforge.eventbus.api.Event;

public class VanillaGameEvent extends Event {
}
