// Stand-in for Forge: not the real LivingHurtEvent; declares only what the mod uses.
package net.minecraftforge.event.entity.living;

public class LivingHurtEvent extends LivingEvent {
}
