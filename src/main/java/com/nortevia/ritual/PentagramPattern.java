/*
 * Describes a fixed 51-cell glyph figure as offsets from a pattern origin, and finds where that
 * figure sits in the world relative to a focus block. The focus may sit in any of four slot
 * offsets. Resolving a layout tries each slot in turn, takes the origin as the focus minus the
 * slot offset, and checks that every glyph offset lands on a known glyph position; the first slot
 * that fits yields a Layout record. Layout then maps canonical offsets to world positions, tests
 * boundary membership and gives a centre point. All tables are built once in static initialisers
 * and returned as unmodifiable lists.
 */
package com.nortevia.ritual;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;

public final class PentagramPattern {
    public static final int SIZE = 9;
    public static final double CAPTURE_RADIUS = 10.0;

    /**
     * The four slots form a 2x2 square at x -1..0, z -4..-3, and none of them is a glyph cell, so
     * the focus block never has to be a glyph itself. List order decides which slot wins when more
     * than one fits.
     */
    private static final List<BlockPos> FOCUS_SLOT_OFFSETS = List.of(
            new BlockPos(-1, 0, -4),
            new BlockPos(0, 0, -4),
            new BlockPos(-1, 0, -3),
            new BlockPos(0, 0, -3)
    );

    public static final BlockPos WEST_BRAZIER_OFFSET = new BlockPos(-11, 0, 0);
    public static final BlockPos EAST_BRAZIER_OFFSET = new BlockPos(10, 0, 0);

    public static final BlockPos NORTH_WEST_TRAY_OFFSET = new BlockPos(-7, 0, -11);
    public static final BlockPos NORTH_EAST_TRAY_OFFSET = new BlockPos(6, 0, -11);
    public static final BlockPos SOUTH_WEST_TRAY_OFFSET = new BlockPos(-1, 0, 6);
    public static final BlockPos SOUTH_EAST_TRAY_OFFSET = new BlockPos(0, 0, 6);

    /**
     * GLYPH_OFFSETS must stay declared before FOCUS_RELATIVE_GLYPH_CANDIDATES, because the
     * candidate builder reads it and static initialisers run in textual order.
     */
    private static final List<BlockPos> GLYPH_OFFSETS = buildGlyphOffsets();
    private static final List<List<BlockPos>> FOCUS_RELATIVE_GLYPH_CANDIDATES = buildFocusRelativeGlyphCandidates();

    private PentagramPattern() {
    }

    public static List<BlockPos> glyphOffsets() {
        return GLYPH_OFFSETS;
    }

    public static List<BlockPos> focusSlotOffsets() {
        return FOCUS_SLOT_OFFSETS;
    }

    public static List<List<BlockPos>> focusRelativeGlyphCandidates() {
        return FOCUS_RELATIVE_GLYPH_CANDIDATES;
    }

    public static Optional<Layout> resolveLayout(BlockPos focusPos, Collection<BlockPos> usedGlyphPositions) {
        return resolveFromPositions(focusPos, usedGlyphPositions);
    }

    /**
     * Only glyphs whose chalk colour equals requiredColor exactly are considered. requiredColor
     * must be non-null because equals is called on it, while a glyph with a null colour is simply
     * skipped.
     */
    public static Optional<Layout> resolveLayout(RitualContext context, BlockPos focusPos, String requiredColor) {
        List<BlockPos> positions = new ArrayList<>();
        for (RitualGlyphData glyph : context.getGlyphs()) {
            if (requiredColor.equals(glyph.getChalkColor())) {
                positions.add(glyph.getPos().m_7949_());
            }
        }
        return resolveFromPositions(focusPos, positions);
    }

    /**
     * The origin is the focus moved by the negated slot offset; for example, focus (100,64,200)
     * with slot (-1,0,-4) gives origin (101,64,204).
     */
    public static Layout layoutForSlot(BlockPos focusPos, BlockPos focusSlotOffset) {
        BlockPos patternOrigin = focusPos.m_7918_(
                -focusSlotOffset.m_123341_(),
                -focusSlotOffset.m_123342_(),
                -focusSlotOffset.m_123343_()
        );
        return new Layout(focusPos.m_7949_(), patternOrigin.m_7949_(), focusSlotOffset.m_7949_());
    }

    public static Layout layoutFromOrigin(BlockPos focusPos, BlockPos patternOrigin) {
        return new Layout(
                focusPos.m_7949_(),
                patternOrigin.m_7949_(),
                focusPos.m_121996_(patternOrigin).m_7949_()
        );
    }

    public static BlockPos target(BlockPos patternOrigin, BlockPos canonicalOffset) {
        return patternOrigin.m_7918_(
                canonicalOffset.m_123341_(),
                canonicalOffset.m_123342_(),
                canonicalOffset.m_123343_()
        );
    }

    /**
     * A position counts as inside when it is within one block of the focus height and its offset
     * from the origin has x in -8..7 and z in -8..3.
     */
    public static boolean isInsideGlyphBoundary(Layout layout, BlockPos pos) {
        int relativeX = pos.m_123341_() - layout.patternOrigin().m_123341_();
        int relativeZ = pos.m_123343_() - layout.patternOrigin().m_123343_();
        int verticalDifference = Math.abs(pos.m_123342_() - layout.focusPos().m_123342_());
        return verticalDifference <= 1
                && relativeX > -SIZE
                && relativeX < SIZE - 1
                && relativeZ > -SIZE
                && relativeZ < 4;
    }

    /**
     * The result holds one world position per glyph offset, in GLYPH_OFFSETS order (rows by
     * ascending z), and cannot be modified.
     */
    public static List<BlockPos> usedGlyphPositions(Layout layout) {
        List<BlockPos> positions = new ArrayList<>(GLYPH_OFFSETS.size());
        for (BlockPos glyphOffset : GLYPH_OFFSETS) {
            positions.add(layout.target(glyphOffset).m_7949_());
        }
        return Collections.unmodifiableList(positions);
    }

    public static double centerX(BlockPos patternOrigin) {
        return patternOrigin.m_123341_();
    }

    public static double centerY(BlockPos focusPos) {
        return focusPos.m_123342_() + 0.5;
    }

    /**
     * The z centre lies three blocks toward negative z from the origin, while x uses the origin
     * directly and y adds half a block to the focus height.
     */
    public static double centerZ(BlockPos patternOrigin) {
        return patternOrigin.m_123343_() - 3.0;
    }

    /**
     * Fewer input positions than the 51 glyph offsets can never cover the figure, so that case
     * returns empty without any lookups. Duplicates still count toward the size check but collapse
     * in the key set, and extra positions are ignored, so stray glyphs nearby do not block a
     * match.
     */
    private static Optional<Layout> resolveFromPositions(BlockPos focusPos, Collection<BlockPos> glyphPositions) {
        if (glyphPositions.size() < GLYPH_OFFSETS.size()) {
            return Optional.empty();
        }

        // Positions are compared as "x,y,z" strings, so matching depends only on coordinates and
        // not on which BlockPos objects were passed in.
        Set<String> actual = toPositionKeySet(glyphPositions);
        for (BlockPos focusSlotOffset : FOCUS_SLOT_OFFSETS) {
            BlockPos origin = focusPos.m_7918_(
                    -focusSlotOffset.m_123341_(),
                    -focusSlotOffset.m_123342_(),
                    -focusSlotOffset.m_123343_()
            );
            if (containsCompletePattern(actual, origin)) {
                return Optional.of(new Layout(
                        focusPos.m_7949_(),
                        origin.m_7949_(),
                        focusSlotOffset.m_7949_()
                ));
            }
        }
        return Optional.empty();
    }

    private static boolean containsCompletePattern(Set<String> actual, BlockPos origin) {
        for (BlockPos offset : GLYPH_OFFSETS) {
            if (!actual.contains(positionKey(target(origin, offset)))) {
                return false;
            }
        }
        return true;
    }

    private static Set<String> toPositionKeySet(Collection<BlockPos> positions) {
        Set<String> result = new HashSet<>();
        for (BlockPos position : positions) {
            result.add(positionKey(position));
        }
        return result;
    }

    /**
     * Each candidate list shifts every glyph offset by minus one slot offset, which gives glyph
     * positions relative to the focus. For example, slot (0,0,-3) turns glyph offset (-9,0,0) into
     * (-9,0,3). There is one list per slot, in slot order.
     */
    private static List<List<BlockPos>> buildFocusRelativeGlyphCandidates() {
        List<List<BlockPos>> candidates = new ArrayList<>();
        for (BlockPos focusSlotOffset : FOCUS_SLOT_OFFSETS) {
            List<BlockPos> translated = new ArrayList<>();
            for (BlockPos canonicalOffset : GLYPH_OFFSETS) {
                translated.add(new BlockPos(
                        canonicalOffset.m_123341_() - focusSlotOffset.m_123341_(),
                        canonicalOffset.m_123342_() - focusSlotOffset.m_123342_(),
                        canonicalOffset.m_123343_() - focusSlotOffset.m_123343_()
                ));
            }
            candidates.add(Collections.unmodifiableList(translated));
        }
        return Collections.unmodifiableList(candidates);
    }

    /**
     * Each addRow call gives one z row followed by the x values of its glyph cells, all at y 0.
     * The rows span x -9..8 and z -9..4 and add up to 51 cells.
     */
    private static List<BlockPos> buildGlyphOffsets() {
        List<BlockPos> result = new ArrayList<>();
        addRow(result, -9, -5, -4, 3, 4);
        addRow(result, -8, -5, -3, 2, 4);
        addRow(result, -7, -5, -2, -1, 0, 1, 4);
        addRow(result, -6, -5, 4);
        addRow(result, -5, -4, 3);
        addRow(result, -4, -4, 3);
        addRow(result, -3, -5, 4);
        addRow(result, -2, -7, -6, 5, 6);
        addRow(result, -1, -8, 7);
        addRow(result, 0, -9, -8, -7, -6, -5, -4, -3, 2, 3, 4, 5, 6, 7, 8);
        addRow(result, 1, -2, 1);
        addRow(result, 2, -2, 1);
        addRow(result, 3, -2, 1);
        addRow(result, 4, -1, 0);
        return Collections.unmodifiableList(result);
    }

    private static void addRow(List<BlockPos> output, int z, int... xValues) {
        for (int x : xValues) {
            output.add(new BlockPos(x, 0, z));
        }
    }

    private static String positionKey(BlockPos pos) {
        return pos.m_123341_() + "," + pos.m_123342_() + "," + pos.m_123343_();
    }

    /**
     * Ties a focus position to the origin and slot offset that explain it. Every derived position
     * is computed from patternOrigin, except centerY, which uses the focus height.
     */
    public record Layout(BlockPos focusPos, BlockPos patternOrigin, BlockPos focusSlotOffset) {
        public BlockPos target(BlockPos canonicalOffset) {
            return PentagramPattern.target(patternOrigin, canonicalOffset);
        }

        public double centerX() {
            return PentagramPattern.centerX(patternOrigin);
        }

        public double centerY() {
            return PentagramPattern.centerY(focusPos);
        }

        public double centerZ() {
            return PentagramPattern.centerZ(patternOrigin);
        }
    }
}
