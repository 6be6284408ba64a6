// Stand-in for Forge: not the real LivingFallEvent; declares only what the mod uses.
package net.minecraftforge.event.entity.living;

public class LivingFallEvent extends LivingEvent {
}
