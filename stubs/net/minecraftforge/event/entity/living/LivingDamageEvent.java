// Stand-in for Forge: not the real LivingDamageEvent; declares only what the mod uses.
package net.minecraftforge.event.entity.living;

public class LivingDamageEvent extends LivingEvent {
}
