// Stand-in for Forge: not the real ItemTooltipEvent; declares only what the mod uses.
package net.minecraftforge.event.entity.player;

public class ItemTooltipEvent extends PlayerEvent {
}
