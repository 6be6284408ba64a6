package com.nortevia.ritual.target;

import java.util.EnumSet;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * Small shared gate for rituals that should ask for one explicit target.
 */
public final class RitualTargetRequirement {
  private RitualTargetRequirement() {}

  /**
   * Resolves the target data carried by the item and checks its type.  An
   * empty set of accepted types accepts any target type.
   *
   * @param stack ritual component item
   * @param sourcePos source block, if the activator supplied one
   * @param acceptedTypes explicit accepted target types
   * @return a validation result with a human-readable error
   */
  public static Result resolve(ItemStack stack, @Nullable BlockPos sourcePos,
                               RitualTargetType... acceptedTypes) {
    Optional<RitualTarget> target = RitualTargetResolver.fromTeleportStone(stack, sourcePos);
    // A missing or unreadable target fails before any type check runs.
    if (target.isEmpty()) {
      return Result.invalid("No valid ritual target was found.");
    }
    EnumSet<RitualTargetType> accepted = EnumSet.noneOf(RitualTargetType.class);
    // Duplicate accepted types collapse into one entry in the set.
    for (RitualTargetType type : acceptedTypes) accepted.add(type);
    // With no accepted types given, the set stays empty and any target type passes.
    if (!accepted.isEmpty() && !accepted.contains(target.get().type())) {
      return Result.invalid("Wrong target type: " + target.get().type());
    }
    return Result.valid(target.get());
  }

  /**
   * Validation result returned by the shared target gate.
   *
   * @param valid whether the selected target fits the allowed type set
   * @param target the target if validation passed
   * @param error a user-facing reason if validation failed
   */
  public record Result(boolean valid, @Nullable RitualTarget target, String error) {
    public static Result valid(RitualTarget target) {
      // A valid result always carries an empty error string.
      return new Result(true, target, "");
    }

    public static Result invalid(String error) {
      // An invalid result always has a null target, so callers must check valid before using
      // target().
      return new Result(false, null, error);
    }

    /**
     * Returns the validated target, or {@code null} if validation failed.
     *
     * @return the selected target, or {@code null}
     */
    @Nullable
    public RitualTarget target() {
      return target;
    }
  }
}
