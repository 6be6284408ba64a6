// Stand-in for Forge: not the real LootTableLoadEvent; declares only what the mod uses.
package net.minecraftforge.event;

import net.minecraftforge.eventbus.api.Event;

public class LootTableLoadEvent extends Event {
}
