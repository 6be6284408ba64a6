/*
 * Common contract for a ritual component check: matches tests the world against a detected layout,
 * and description labels it.
 */
package com.nortevia.ritual.matching;

import com.nortevia.ritual.DetectedRitualShape;
import com.nortevia.ritual.RitualContext;

import net.minecraft.server.level.ServerLevel;

public interface RitualComponentRequirement {
    boolean matches(ServerLevel level, RitualContext context, DetectedRitualShape layoutShape);

    String description();
}
