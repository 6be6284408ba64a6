// Stand-in for Forge: not the real ProjectileImpactEvent; declares only what the mod uses.
package net.minecraftforge.event.entity;

public class ProjectileImpactEvent extends EntityEvent {
    public enum ImpactResult {
        SKIP_ENTITY,
        STOP_AT_CURRENT_NO_DAMAGE
    }
}
