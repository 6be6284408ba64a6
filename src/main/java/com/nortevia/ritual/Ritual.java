/*
 * Contract for a ritual: a name and a start attempt, with everything else derived from an optional
 * signature. Without a signature, matching returns empty, priority is 1000, the debug name falls
 * back to getName, the book entry is empty and instability is disabled.
 */
package com.nortevia.ritual;

import com.nortevia.ritual.matching.RitualMatchResult;
import com.nortevia.ritual.matching.RitualSignature;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;

public interface Ritual {
    String getName();

    boolean tryStart(ServerLevel level, BlockPos focus, Player player);

    default Optional<RitualSignature> signature() {
        return Optional.empty();
    }

    /**
     * Implementations may override this to run their own matcher, as structuralCandidate still
     * uses the signature's structural search.
     */
    default Optional<RitualMatchResult> matchCandidate(ServerLevel level, BlockPos focusPos) {
        return signature().flatMap(signature -> signature.find(level, focusPos));
    }

    default Optional<RitualMatchResult> structuralCandidate(ServerLevel level, BlockPos focusPos) {
        return signature().flatMap(signature -> signature.findStructural(level, focusPos));
    }

    default int priority() {
        return signature().map(RitualSignature::priority).orElse(1000);
    }

    default String debugName() {
        return signature().map(RitualSignature::debugName).orElse(getName());
    }

    default String bookEntry() {
        return signature().map(RitualSignature::bookEntry).orElse("");
    }

    default RitualInstabilityProfile instabilityProfile() {
        return signature()
                .map(RitualInstabilityProfile::fromSignature)
                .orElseGet(RitualInstabilityProfile::disabled);
    }
}
