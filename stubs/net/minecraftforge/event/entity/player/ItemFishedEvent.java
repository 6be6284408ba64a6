// Stand-in for Forge: not the real ItemFishedEvent; declares only what the mod uses.
package net.minecraftforge.event.entity.player;

public class ItemFishedEvent extends PlayerEvent {
}
