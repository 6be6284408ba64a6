/*
 * Immutable record grouping a dimension key with two block positions, targetPos and stonePos.
 */
package com.nortevia.ritual;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public record CoordinateStoneTarget(ResourceKey<Level> dimension, BlockPos targetPos, BlockPos stonePos) {
}
