// Stand-in for Forge: not the real LivingChangeTargetEvent; declares only what the mod uses.
package net.minecraftforge.event.entity.living;

public class LivingChangeTargetEvent extends LivingEvent {
}
