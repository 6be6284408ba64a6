// Stand-in for Forge: not the real RegisterKeyMappingsEvent; declares only what the mod uses.
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.Event;

public class RegisterKeyMappingsEvent extends Event {
}
