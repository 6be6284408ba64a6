/*
 * Wraps one dimension key as a DIMENSION ritual target; dimension() puts that key in an Optional,
 * and describe() returns the text of the key's m_135782_() value.
 */
package com.nortevia.ritual.target;

import java.util.Optional;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/**
 * A whole dimension as a ritual target.
 */
public record DimensionRitualTarget(ResourceKey<Level> targetDimension) implements RitualTarget {
  @Override
  public RitualTargetType type() {
    return RitualTargetType.DIMENSION;
  }

  @Override
  public Optional<ResourceKey<Level>> dimension() {
    return Optional.of(this.targetDimension);
  }

  @Override
  public String describe() {
    return this.targetDimension.m_135782_().toString();
  }
}
