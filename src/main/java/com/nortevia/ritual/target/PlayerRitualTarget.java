/*
 * Names a player by UUID rather than by place, so dimension() is empty and the live player has to
 * be found on the server through RitualTargetResolver.resolvePlayer.
 */
package com.nortevia.ritual.target;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public record PlayerRitualTarget(UUID playerId, String lastKnownName) implements RitualTarget {
    public PlayerRitualTarget {
        Objects.requireNonNull(playerId, "playerId");
        // A null name becomes empty, which describe() treats as blank and replaces with the UUID
        // string.
        lastKnownName = lastKnownName == null ? "" : lastKnownName;
    }

    @Override
    public RitualTargetType type() {
        return RitualTargetType.PLAYER;
    }

    @Override
    public Optional<ResourceKey<Level>> dimension() {
        return Optional.empty();
    }

    @Override
    public String describe() {
        return lastKnownName.isBlank() ? playerId.toString() : lastKnownName;
    }
}
