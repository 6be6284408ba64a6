// Stand-in for Forge: not the real EntityMobGriefingEvent; declares only what the mod uses.
package net.minecraftforge.event.entity;

import net.minecraft.world.entity.Entity;
import net.minecraftforge.eventbus.api.HasResult;

/** ALLOW or DENY overrides the mobGriefing rule for one entity. */
@HasResult
public class EntityMobGriefingEvent extends EntityEvent {
    public EntityMobGriefingEvent(Entity entity) {
        super(entity);
    }
}
