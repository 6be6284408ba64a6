package com.nortevia.ritual.target;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * A specific entity target.
 */
public record EntityRitualTarget(UUID entityId, @Nullable ResourceKey<Level> lastKnownDimension, String description) implements RitualTarget {
  @Override
  public RitualTargetType type() {
    return RitualTargetType.ENTITY;
  }

  @Override
  public Optional<ResourceKey<Level>> dimension() {
    // Empty when no dimension was recorded, since lastKnownDimension may be null.
    return Optional.ofNullable(this.lastKnownDimension);
  }

  @Override
  public String describe() {
    // A null, empty or whitespace-only description falls back to the UUID string; for example, a
    // description of "  " describes the target by its entity ID.
    return this.description == null || this.description.isBlank() ? this.entityId.toString() : this.description;
  }

  /**
   * Returns the last dimension recorded for the target.
   *
   * @return the dimension key, or {@code null} if none was recorded
   */
  @Nullable
  @Override
  public ResourceKey<Level> lastKnownDimension() {
    return this.lastKnownDimension;
  }
}
