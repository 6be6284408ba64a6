/*
 * Describes a box of blocks in one dimension, given by two opposite corners in any order. min()
 * and max() sort the corners per axis, so volume() and describe() give the same result whichever
 * corner was set first. RitualTargetResolver only builds it when both corners share a dimension.
 */
package com.nortevia.ritual.target;

import java.util.Objects;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public record CuboidRitualTarget(ResourceKey<Level> targetDimension, BlockPos firstCorner, BlockPos secondCorner) implements RitualTarget {
    public CuboidRitualTarget {
        Objects.requireNonNull(targetDimension, "targetDimension");
        Objects.requireNonNull(firstCorner, "firstCorner");
        Objects.requireNonNull(secondCorner, "secondCorner");
        firstCorner = firstCorner.m_7949_();
        secondCorner = secondCorner.m_7949_();
    }

    @Override
    public RitualTargetType type() {
        return RitualTargetType.CUBOID;
    }

    @Override
    public Optional<ResourceKey<Level>> dimension() {
        return Optional.of(targetDimension);
    }

    /**
     * Takes the smaller value on each axis separately, so the result may mix components from both
     * corners.
     */
    public BlockPos min() {
        return new BlockPos(
                Math.min(firstCorner.m_123341_(), secondCorner.m_123341_()),
                Math.min(firstCorner.m_123342_(), secondCorner.m_123342_()),
                Math.min(firstCorner.m_123343_(), secondCorner.m_123343_())
        );
    }

    public BlockPos max() {
        return new BlockPos(
                Math.max(firstCorner.m_123341_(), secondCorner.m_123341_()),
                Math.max(firstCorner.m_123342_(), secondCorner.m_123342_()),
                Math.max(firstCorner.m_123343_(), secondCorner.m_123343_())
        );
    }

    /**
     * Counts blocks inclusively: corners (0,0,0) and (2,1,3) give 3 × 2 × 4 = 24. The long cast on
     * the first operand makes each subtraction and the product run in 64 bits, so wide boxes do
     * not wrap around int.
     */
    public long volume() {
        BlockPos min = min();
        BlockPos max = max();
        long sizeX = (long) max.m_123341_() - min.m_123341_() + 1L;
        long sizeY = (long) max.m_123342_() - min.m_123342_() + 1L;
        long sizeZ = (long) max.m_123343_() - min.m_123343_() + 1L;
        return sizeX * sizeY * sizeZ;
    }

    @Override
    public String describe() {
        BlockPos min = min();
        BlockPos max = max();
        return targetDimension.m_135782_()
                + " [" + min.m_123341_() + ", " + min.m_123342_() + ", " + min.m_123343_() + "]"
                + " to [" + max.m_123341_() + ", " + max.m_123342_() + ", " + max.m_123343_() + "]";
    }
}
