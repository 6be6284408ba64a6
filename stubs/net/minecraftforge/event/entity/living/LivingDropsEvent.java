// Stand-in for Forge: not the real LivingDropsEvent; declares only what the mod uses.
package net.minecraftforge.event.entity.living;

public class LivingDropsEvent extends LivingEvent {
}
