/*
 * Records a player's UUID, name and current dimension as a SELF ritual target; dimension() wraps
 * that dimension key, and describe() shows the stored name rather than the UUID.
 */
package com.nortevia.ritual.target;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/**
 * The activating player.
 */
public record SelfRitualTarget(UUID playerId, String playerName, ResourceKey<Level> currentDimension) implements RitualTarget {
  @Override
  public RitualTargetType type() {
    return RitualTargetType.SELF;
  }

  @Override
  public Optional<ResourceKey<Level>> dimension() {
    return Optional.of(this.currentDimension);
  }

  @Override
  public String describe() {
    return this.playerName;
  }
}
