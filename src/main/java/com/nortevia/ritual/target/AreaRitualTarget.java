/*
 * Holds a dimension, center and radius as an AREA ritual target; the compact constructor
 * normalizes both values before the record stores them, and describe() builds readable text.
 */
package com.nortevia.ritual.target;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/**
 * A radius around a world-space center.
 */
public record AreaRitualTarget(ResourceKey<Level> targetDimension, BlockPos center, int radius) implements RitualTarget {
  public AreaRitualTarget {
    center = center.m_7949_();
    // Negative radii clamp to zero: -4 becomes 0, while 5 stays 5.
    radius = Math.max(0, radius);
  }

  @Override
  public RitualTargetType type() {
    return RitualTargetType.AREA;
  }

  @Override
  public Optional<ResourceKey<Level>> dimension() {
    return Optional.of(this.targetDimension);
  }

  @Override
  public String describe() {
    return "radius " + this.radius + " around " + this.center.m_123341_() + ", " + this.center.m_123342_() + ", " + this.center.m_123343_();
  }
}
