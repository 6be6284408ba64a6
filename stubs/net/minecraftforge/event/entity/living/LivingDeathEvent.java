// Stand-in for Forge: not the real LivingDeathEvent; declares only what the mod uses.
package net.minecraftforge.event.entity.living;

public class LivingDeathEvent extends LivingEvent {
}
