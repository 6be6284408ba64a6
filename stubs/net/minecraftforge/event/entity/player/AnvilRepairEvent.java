// Stand-in for Forge: not the real AnvilRepairEvent; declares only what the mod uses.
package net.minecraftforge.event.entity.player;

public class AnvilRepairEvent extends PlayerEvent {
}
