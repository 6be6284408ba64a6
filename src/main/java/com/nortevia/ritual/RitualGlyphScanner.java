/*
 * Collects every block whose block is a ChalkGlyphBlock inside a box around the origin and wraps
 * each one in a RitualGlyphData. The box spans radius blocks horizontally and one block below and
 * above, taken from the corners built with (-radius,-1,-radius) and (radius,1,radius). The scan
 * does not check whether the glyphs form a valid pattern. Colour and index come only from the
 * block's registry path.
 */
package com.nortevia.ritual;

import com.nortevia.block.ChalkGlyphBlock;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Scans around the circle for chalk glyph blocks without checking correctness.
 */
public class RitualGlyphScanner {
    public static List<RitualGlyphData> scanGlyphs(Level level, BlockPos originPos, int radius) {
        List<RitualGlyphData> glyphs = new ArrayList<>();

        for (BlockPos checkPos : BlockPos.m_121940_(
            originPos.m_7918_(-radius, -1, -radius),
            originPos.m_7918_(radius, 1, radius)
        )) {
            BlockState state = level.m_8055_(checkPos);

            if (!(state.m_60734_() instanceof ChalkGlyphBlock)) {
                continue;
            }

            // A glyph block with no registry key is skipped instead of being recorded without an
            // id.
            ResourceLocation blockId = ForgeRegistries.BLOCKS.getKey(state.m_60734_());
            if (blockId == null) {
                continue;
            }

            glyphs.add(createGlyphData(checkPos.m_7949_(), blockId));
        }

        return glyphs;
    }

    /**
     * Splits the path on "_chalk_glyph_": red_maple_chalk_glyph_1 gives colour red_maple and index
     * 1.
     */
    private static RitualGlyphData createGlyphData(BlockPos pos, ResourceLocation blockId) {
        String path = blockId.m_135815_();

        // Example block id:
        // red_maple_chalk_glyph_1
        String chalkColor = "unknown";
        int glyphIndex = 0;

        if (path.contains("_chalk_glyph_")) {
            String[] parts = path.split("_chalk_glyph_");

            // The path is used only when the split yields exactly two parts. A path with the
            // marker twice, or one that ends with the marker (String.split drops the trailing
            // empty part), keeps "unknown" and 0. A suffix that is not numeric keeps the colour
            // but falls back to index 0.
            if (parts.length == 2) {
                chalkColor = parts[0];

                try {
                    glyphIndex = Integer.parseInt(parts[1]);
                } catch (NumberFormatException ignored) {
                    glyphIndex = 0;
                }
            }
        }

        return new RitualGlyphData(pos, blockId, chalkColor, glyphIndex);
    }
}
