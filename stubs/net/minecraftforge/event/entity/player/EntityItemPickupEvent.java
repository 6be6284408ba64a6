// Stand-in for Forge: not the real EntityItemPickupEvent; declares only what the mod uses.
package net.minecraftforge.event.entity.player;

public class EntityItemPickupEvent extends PlayerEvent {
}
