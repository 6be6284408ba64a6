// Stand-in for Forge: not the real CriticalHitEvent; declares only what the mod uses.
package net.minecraftforge.event.entity.player;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.eventbus.api.HasResult;

/**
 * Fired by a player's attack before the target is hurt. ALLOW makes the hit critical, DENY stops
 * it being critical, DEFAULT keeps vanilla's decision.
 */
@HasResult
public class CriticalHitEvent extends PlayerEvent {
    private final Entity target;
    private final float damageModifier;
    private final boolean vanillaCritical;

    public CriticalHitEvent(Player player, Entity target, float damageModifier, boolean vanillaCritical) {
        super(player);
        this.target = target;
        this.damageModifier = damageModifier;
        this.vanillaCritical = vanillaCritical;
    }

    public Entity getTarget() {
        return target;
    }

    public float getDamageModifier() {
        return damageModifier;
    }

    public boolean isVanillaCritical() {
        return vanillaCritical;
    }
}
