/*
 * Holds one detected glyph shape: its colour name, shape kind, size and the glyph positions it
 * used, with getGlyphCount taken from the size of that list.
 */
package com.nortevia.ritual;

import net.minecraft.core.BlockPos;

public class DetectedRitualShape {
    private final String color;
    private final RitualShape shape;
    private final int size;
    private final java.util.List<BlockPos> usedGlyphPositions;

    public DetectedRitualShape(String color, RitualShape shape, int size, java.util.List<BlockPos> usedGlyphPositions) {
        this.color = color;
        this.shape = shape;
        this.size = size;
        // Copies the list, so later changes to the caller's list don't alter this shape.
        this.usedGlyphPositions = new java.util.ArrayList<>(usedGlyphPositions);
    }

    public String getColor() {
        return color;
    }

    public RitualShape getShape() {
        return shape;
    }

    public int getSize() {
        return size;
    }

    public int getGlyphCount() {
        return usedGlyphPositions.size();
    }

    public java.util.List<BlockPos> getUsedGlyphPositions() {
        // Returns a read-only view, so callers cannot add or remove positions.
        return java.util.Collections.unmodifiableList(usedGlyphPositions);
    }
}
