// Stand-in for Forge 47: not the real EntityAttributeCreationEvent; only what the mod uses.
package net.minecraftforge.event.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraftforge.eventbus.api.Event;

/** Fired on the mod bus after registration: each mod gives its living entity types their attributes. */
public class EntityAttributeCreationEvent extends Event {
    /** Gives a type its attributes. */
    public void put(EntityType<? extends LivingEntity> entity, AttributeSupplier map) {
        // No duplicate check here; Forge throws IllegalStateException if a type already has
        // attributes.
        DefaultAttributes.put(entity, map);
    }
}
