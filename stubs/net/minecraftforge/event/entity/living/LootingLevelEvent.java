// Stand-in for Forge: not the real LootingLevelEvent; declares only what the mod uses.
package net.minecraftforge.event.entity.living;

public class LootingLevelEvent extends LivingEvent {
}
