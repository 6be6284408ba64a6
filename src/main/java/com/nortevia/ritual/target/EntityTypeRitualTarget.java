/*
 * Names an entity type by its resource location as an ENTITY_TYPE ritual target, and describe()
 * returns that location's text.
 */
package com.nortevia.ritual.target;

import java.util.Optional;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

/**
 * An entity type as a ritual target.
 */
public record EntityTypeRitualTarget(ResourceLocation entityTypeId) implements RitualTarget {
  @Override
  public RitualTargetType type() {
    return RitualTargetType.ENTITY_TYPE;
  }

  @Override
  public Optional<ResourceKey<Level>> dimension() {
    // No single dimension applies to a type, so callers get an empty Optional.
    return Optional.empty();
  }

  @Override
  public String describe() {
    return this.entityTypeId.toString();
  }
}
