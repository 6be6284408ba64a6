/*
 * Checks whether chalk glyphs around a ritual's origin brazier form a required shape of a given
 * colour, comparing glyphs only by their x and z offset from the origin. Single-shape checks
 * tolerate extra glyphs, and for crosses they try four quarter-turn rotations. Exact stack checks
 * instead need one or more circle or square layers to account for every glyph near the origin,
 * with nothing left over. A match carries the positions built from the origin plus each offset.
 */
package com.nortevia.ritual;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;

public final class RitualExactShapeMatcher {
    private RitualExactShapeMatcher() {
    }

    /**
     * One layer of a stack, giving its chalk colour, shape and size.
     */
    public record Requirement(String color, RitualShape shape, int size) {
        public static Requirement of(String color, RitualShape shape, int size) {
            return new Requirement(color, shape, size);
        }
    }

    /**
     * Tests the offsets in their listed orientation only, without rotation.
     */
    public static Optional<DetectedRitualShape> atFocus(RitualContext context, String color, RitualShape shape, int size) {
        List<BlockPos> offsets = offsetsFor(shape, size);
        return atFocus(context, color, shape, size, offsets);
    }

    public static Optional<DetectedRitualShape> atFocusAnyRotation(RitualContext context, String color, RitualShape shape, int size) {
        List<BlockPos> offsets = offsetsFor(shape, size);
        if (offsets.isEmpty()) {
            return Optional.empty();
        }

        // Only crosses are rotated; every other shape is tested once as listed.
        if (shape != RitualShape.CROSS) {
            return atFocus(context, color, shape, size, offsets);
        }

        // Rotations are tried at 0, 1, 2 and 3 quarter turns, and the first that matches wins.
        for (List<BlockPos> variant : rotatedVariants(offsets)) {
            Optional<DetectedRitualShape> match = atFocus(context, color, shape, size, variant);
            if (match.isPresent()) {
                return match;
            }
        }

        return Optional.empty();
    }

    private static Optional<DetectedRitualShape> atFocus(RitualContext context, String color, RitualShape shape, int size, List<BlockPos> offsets) {
        if (offsets.isEmpty()) {
            return Optional.empty();
        }

        BlockPos origin = context.getOriginBrazierPos();

        // Only glyphs of the requested colour are indexed, keyed by x,z offset from the origin.
        // Height is therefore ignored, and extra same-colour glyphs never block a match.
        Set<String> matchingGlyphs = new HashSet<>();
        for (RitualGlyphData glyph : context.getGlyphs()) {
            if (!glyph.getChalkColor().equals(color)) {
                continue;
            }
            BlockPos pos = glyph.getPos();
            matchingGlyphs.add(columnKey(pos.m_123341_() - origin.m_123341_(), pos.m_123343_() - origin.m_123343_()));
        }

        List<BlockPos> used = new ArrayList<>();
        // Every offset must be covered by a glyph; the first missing one ends the check.
        for (BlockPos offset : offsets) {
            String key = columnKey(offset.m_123341_(), offset.m_123343_());
            if (!matchingGlyphs.contains(key)) {
                return Optional.empty();
            }
            used.add(origin.m_7918_(offset.m_123341_(), 0, offset.m_123343_()).m_7949_());
        }

        return Optional.of(new DetectedRitualShape(color, shape, size, used));
    }

    public static boolean hasAtFocus(RitualContext context, String color, RitualShape shape, int size) {
        return atFocus(context, color, shape, size).isPresent();
    }

    public static boolean hasAtFocusAnyRotation(RitualContext context, String color, RitualShape shape, int size) {
        return atFocusAnyRotation(context, color, shape, size).isPresent();
    }

    public static boolean hasExactStackAtFocus(RitualContext context, Requirement... requirements) {
        return exactStackAtFocus(context, requirements).isPresent();
    }

    public static Optional<List<DetectedRitualShape>> exactStackAtFocus(RitualContext context, Requirement... requirements) {
        // An empty requirement list never matches.
        if (requirements.length == 0) {
            return Optional.empty();
        }

        BlockPos origin = context.getOriginBrazierPos();
        Set<String> expected = new HashSet<>();
        List<DetectedRitualShape> shapes = new ArrayList<>();
        // Ends as the largest Chebyshev distance of any required offset across all layers, which
        // bounds the glyph scan below.
        int maxRadius = 0;

        for (Requirement requirement : requirements) {
            // Only circle and square shapes can be stacked; anything else is rejected.
            if (requirement.shape() != RitualShape.CIRCLE && requirement.shape() != RitualShape.SQUARE) {
                return Optional.empty();
            }

            List<BlockPos> offsets = offsetsFor(requirement.shape(), requirement.size());
            if (offsets.isEmpty()) {
                return Optional.empty();
            }

            List<BlockPos> used = new ArrayList<>();
            for (BlockPos offset : offsets) {
                maxRadius = Math.max(maxRadius, Math.max(Math.abs(offset.m_123341_()), Math.abs(offset.m_123343_())));
                // Keys pair colour with offset, so the same spot in another colour counts as a
                // different glyph.
                expected.add(glyphKey(requirement.color(), offset.m_123341_(), offset.m_123343_()));
                used.add(origin.m_7918_(offset.m_123341_(), 0, offset.m_123343_()).m_7949_());
            }

            shapes.add(new DetectedRitualShape(requirement.color(), requirement.shape(), requirement.size(), used));
        }

        Set<String> present = new HashSet<>();
        for (RitualGlyphData glyph : context.getGlyphs()) {
            BlockPos pos = glyph.getPos();
            int dx = pos.m_123341_() - origin.m_123341_();
            int dz = pos.m_123343_() - origin.m_123343_();
            // Glyphs more than one block beyond the outermost layer are ignored. With maxRadius 3,
            // a glyph at dx 4 is still checked and one at dx 5 is not.
            if (Math.abs(dx) > maxRadius + 1 || Math.abs(dz) > maxRadius + 1) {
                continue;
            }
            present.add(glyphKey(glyph.getChalkColor(), dx, dz));
        }

        // Every required colour and position pair must be present.
        if (!present.containsAll(expected)) {
            return Optional.empty();
        }

        // In the other direction, any checked glyph that belongs to no layer rejects the stack,
        // including a wrong-coloured one sitting on a required spot.
        if (!expected.containsAll(present)) {
            return Optional.empty();
        }

        // Shapes come back in requirement order.
        return Optional.of(List.copyOf(shapes));
    }

    /**
     * The switch names all five shapes; pentagram offsets do not depend on size.
     */
    private static List<BlockPos> offsetsFor(RitualShape shape, int size) {
        return switch (shape) {
            case CIRCLE -> RitualCirclePattern.offsets(size);
            case SQUARE -> RitualSquarePattern.offsets(size);
            case CROSS -> RitualCrossPattern.offsets(size);
            case PENTAGRAM -> PentagramPattern.glyphOffsets();
            case DIAMOND -> diamondOffsets(size);
        };
    }

    /**
     * Collects points whose |x| + |z| equals size, forming the outline of a diamond. Size 2 gives
     * 8 points and size 0 gives only the centre. A negative size gives none, because the loop
     * start then exceeds its end.
     */
    private static List<BlockPos> diamondOffsets(int size) {
        List<BlockPos> offsets = new ArrayList<>();
        for (int x = -size; x <= size; x++) {
            for (int z = -size; z <= size; z++) {
                if (Math.abs(x) + Math.abs(z) == size) {
                    offsets.add(new BlockPos(x, 0, z));
                }
            }
        }
        return offsets;
    }

    private static List<List<BlockPos>> rotatedVariants(List<BlockPos> offsets) {
        return List.of(
                offsets,
                rotateOffsets(offsets, 1),
                rotateOffsets(offsets, 2),
                rotateOffsets(offsets, 3)
        );
    }

    private static List<BlockPos> rotateOffsets(List<BlockPos> offsets, int quarterTurns) {
        List<BlockPos> rotated = new ArrayList<>();
        for (BlockPos offset : offsets) {
            int x = offset.m_123341_();
            int z = offset.m_123343_();
            // Masking with 3 keeps turns in 0 to 3, so 5 acts like 1. Case 1 maps (x,z) to (-z,x);
            // for example, the cross's (0,-2) becomes (2,0).
            BlockPos pos = switch (quarterTurns & 3) {
                case 1 -> new BlockPos(-z, 0, x);
                case 2 -> new BlockPos(-x, 0, -z);
                case 3 -> new BlockPos(z, 0, -x);
                default -> offset;
            };
            rotated.add(pos);
        }
        return rotated;
    }

    /**
     * A string key lets offsets be compared in a HashSet by value.
     */
    private static String columnKey(int x, int z) {
        return x + "," + z;
    }

    private static String glyphKey(String color, int x, int z) {
        return color + "@" + x + "," + z;
    }
}
