// Stand-in for Forge: not the real ProjectileImpactEvent; declares only what the mod uses.
package net.minecraftforge.event.entity;

import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.HitResult;

public class ProjectileImpactEvent extends EntityEvent {
    /**
     * Forge's ImpactResult also has DEFAULT and STOP_AT_CURRENT, and starts at DEFAULT rather than
     * null.
     */
    public enum ImpactResult {
        SKIP_ENTITY,
        STOP_AT_CURRENT_NO_DAMAGE
    }

    private final HitResult ray;
    private final Projectile projectile;
    private ImpactResult result;

    public ProjectileImpactEvent(Projectile projectile, HitResult ray) {
        super(projectile);
        this.ray = ray;
        this.projectile = projectile;
    }

    public HitResult getRayTraceResult() {
        return ray;
    }

    public Projectile getProjectile() {
        return projectile;
    }

    /** null while no handler has chosen: the impact goes on as usual. */
    public ImpactResult getImpactResult() {
        return result;
    }

    public void setImpactResult(ImpactResult result) {
        this.result = result;
    }
}
