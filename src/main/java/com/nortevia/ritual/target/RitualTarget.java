/*
 * Common view of each target kind: its type tag, its dimension when it is bound to one, and a text
 * description.
 */
package com.nortevia.ritual.target;

import java.util.Optional;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public interface RitualTarget {
    RitualTargetType type();

    Optional<ResourceKey<Level>> dimension();

    String describe();
}
