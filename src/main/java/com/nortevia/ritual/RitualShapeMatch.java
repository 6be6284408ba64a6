/*
 * Holds the result of a shape match: the shape, its colour string, a size and the positions of the
 * glyphs that formed it.
 */
package com.nortevia.ritual;

import java.util.Set;

import net.minecraft.core.BlockPos;

public class RitualShapeMatch {

    private final RitualShape shape;
    private final String color;
    private final int size;
    private final Set<BlockPos> glyphPositions;

    public RitualShapeMatch(
            RitualShape shape,
            String color,
            int size,
            Set<BlockPos> glyphPositions
    ) {
        this.shape = shape;
        this.color = color;
        this.size = size;
        // The set is kept as passed, so later changes by the caller show through getGlyphPositions
        // and getGlyphCount.
        this.glyphPositions = glyphPositions;
    }

    public RitualShape getShape() {
        return shape;
    }

    public String getColor() {
        return color;
    }

    public int getSize() {
        return size;
    }

    public Set<BlockPos> getGlyphPositions() {
        return glyphPositions;
    }

    /**
     * Counts distinct positions, since a Set holds each BlockPos once.
     */
    public int getGlyphCount() {
        return glyphPositions.size();
    }
}
