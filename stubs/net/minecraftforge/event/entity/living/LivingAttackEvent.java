// Stand-in for Forge: not the real LivingAttackEvent; declares only what the mod uses.
package net.minecraftforge.event.entity.living;

public class LivingAttackEvent extends LivingEvent {
}
