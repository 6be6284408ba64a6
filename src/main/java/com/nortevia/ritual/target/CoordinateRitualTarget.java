/*
 * Aims a ritual at one block position in a given dimension, optionally remembering where the
 * ritual was started. RitualTargetResolver builds it from a stone in PURPLE mode, and callers use
 * it through the RitualTarget interface.
 */
package com.nortevia.ritual.target;

import java.util.Objects;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public record CoordinateRitualTarget(ResourceKey<Level> targetDimension, BlockPos targetPos, @Nullable BlockPos sourcePos) implements RitualTarget {
    /**
     * Dimension and target position must be non-null. A null source position is kept as null
     * rather than rejected, and both positions are stored as returned by m_7949_.
     */
    public CoordinateRitualTarget {
        Objects.requireNonNull(targetDimension, "targetDimension");
        Objects.requireNonNull(targetPos, "targetPos");
        targetPos = targetPos.m_7949_();
        sourcePos = sourcePos == null ? null : sourcePos.m_7949_();
    }

    @Override
    public RitualTargetType type() {
        return RitualTargetType.COORDINATE;
    }

    @Override
    public Optional<ResourceKey<Level>> dimension() {
        return Optional.of(targetDimension);
    }

    @Override
    public String describe() {
        // Gives the dimension key followed by the three coordinates of the target position; the
        // source position is not included.
        return targetDimension.m_135782_() + " " + targetPos.m_123341_() + ", " + targetPos.m_123342_() + ", " + targetPos.m_123343_();
    }

    @Nullable
    @Override
    public BlockPos sourcePos() {
        return sourcePos;
    }
}
