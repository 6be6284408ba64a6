/*
 * Lets a single lambda over level, context and layout act as a component requirement, with the
 * description fixed to "custom requirement" unless overridden.
 */
package com.nortevia.ritual.matching;

import com.nortevia.ritual.DetectedRitualShape;
import com.nortevia.ritual.RitualContext;

import net.minecraft.server.level.ServerLevel;

@FunctionalInterface
public interface RitualCustomRequirement extends RitualComponentRequirement {
    @Override
    boolean matches(ServerLevel level, RitualContext context, DetectedRitualShape layoutShape);

    @Override
    default String description() {
        return "custom requirement";
    }
}
