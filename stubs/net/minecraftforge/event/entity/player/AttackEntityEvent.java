// Stand-in for Forge: not the real AttackEntityEvent; declares only what the mod uses.
package net.minecraftforge.event.entity.player;

public class AttackEntityEvent extends PlayerEvent {
}
