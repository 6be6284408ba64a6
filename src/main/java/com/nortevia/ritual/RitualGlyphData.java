/*
 * Immutable record of one chalk glyph block found by RitualGlyphScanner: its position, its
 * registry id, and the colour and index parsed from that id.
 */
package com.nortevia.ritual;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;

/**
 * One detected chalk glyph block near the circle.
 */
public class RitualGlyphData {
    private final BlockPos pos;
    private final ResourceLocation blockId;
    private final String chalkColor;
    private final int glyphIndex;

    public RitualGlyphData(BlockPos pos, ResourceLocation blockId, String chalkColor, int glyphIndex) {
        this.pos = pos;
        this.blockId = blockId;
        this.chalkColor = chalkColor;
        this.glyphIndex = glyphIndex;
    }

    public BlockPos getPos() {
        return pos;
    }

    public ResourceLocation getBlockId() {
        return blockId;
    }

    public String getChalkColor() {
        return chalkColor;
    }

    public int getGlyphIndex() {
        return glyphIndex;
    }

    /**
     * Joins colour and index, so red_maple with index 1 gives "red_maple glyph 1", and an id that
     * could not be parsed gives "unknown glyph 0".
     */
    public String getDisplayName() {
        return chalkColor + " glyph " + glyphIndex;
    }
}
