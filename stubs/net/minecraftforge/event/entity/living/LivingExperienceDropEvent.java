// Stand-in for Forge: not the real LivingExperienceDropEvent; declares only what the mod uses.
package net.minecraftforge.event.entity.living;

public class LivingExperienceDropEvent extends LivingEvent {
}
