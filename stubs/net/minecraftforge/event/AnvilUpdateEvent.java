// Stand-in for Forge: not the real AnvilUpdateEvent; declares only what the mod uses.
package net.minecraftforge.event;

import net.minecraftforge.eventbus.api.Event;

public class AnvilUpdateEvent extends Event {
}
