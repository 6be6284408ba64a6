// Stand-in for Forge: not the real LivingHealEvent; declares only what the mod uses.
package net.minecraftforge.event.entity.living;

public class LivingHealEvent extends LivingEvent {
}
