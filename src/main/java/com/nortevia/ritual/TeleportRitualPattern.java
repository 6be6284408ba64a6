/*
 * Recognizes teleport rituals as an exact stack of concentric circles at the focus. match builds
 * one circle requirement per colour of the type, innermost first, and asks RitualExactShapeMatcher
 * for that exact stack. It also rejects a two-colour red-purple type when a red size-7 square
 * surrounds the focus. identify tries a fixed list of types and returns the first match.
 */
package com.nortevia.ritual;

import java.util.List;
import java.util.Optional;

public final class TeleportRitualPattern {
    private TeleportRitualPattern() {
    }

    public static Optional<Match> match(RitualContext context, TeleportRitualType type) {
        String[] expected = type.innerToOuterColors();
        RitualExactShapeMatcher.Requirement[] requirements = new RitualExactShapeMatcher.Requirement[expected.length];
        for (int i = 0; i < expected.length; i++) {
            // Circle i has size 3 + 2i, so a three-colour type needs sizes 3, 5 and 7 from inner
            // to outer.
            int expectedSize = 3 + i * 2;
            requirements[i] = RitualExactShapeMatcher.Requirement.of(expected[i], RitualShape.CIRCLE, expectedSize);
        }
        Optional<List<DetectedRitualShape>> circles = RitualExactShapeMatcher.exactStackAtFocus(context, requirements);
        if (circles.isEmpty() || hasFamiliarBindingOuterSquare(context, type)) {
            return Optional.empty();
        }
        return circles.map(found -> new Match(type, List.copyOf(found)));
    }

    /**
     * Applies only to a type whose colours are exactly red then purple. A red size-7 square at the
     * focus makes match fail for that type.
     */
    private static boolean hasFamiliarBindingOuterSquare(RitualContext context, TeleportRitualType type) {
        String[] expected = type.innerToOuterColors();
        return expected.length == 2
                && "red".equals(expected[0])
                && "purple".equals(expected[1])
                && RitualExactShapeMatcher.hasAtFocus(context, "red", RitualShape.SQUARE, 7);
    }

    public static Optional<Match> identify(RitualContext context) {
        // The first matching type wins. TO_PLAYER is not in this list, so identify never returns
        // it even though its colours equal SUMMON_PLAYER's.
        for (TeleportRitualType type : new TeleportRitualType[]{
                TeleportRitualType.RESURRECT_PLAYER,
                TeleportRitualType.LAND,
                TeleportRitualType.COORDINATE,
                TeleportRitualType.SUMMON_PLAYER
        }) {
            Optional<Match> match = match(context, type);
            if (match.isPresent()) {
                return match;
            }
        }
        return Optional.empty();
    }

    public record Match(TeleportRitualType type, List<DetectedRitualShape> circles) {
        /**
         * The last entry is the outermost circle, because the requirements were built from inner
         * to outer.
         */
        public DetectedRitualShape outerCircle() {
            return circles.get(circles.size() - 1);
        }

        public int[] sizes() {
            return circles.stream().mapToInt(DetectedRitualShape::getSize).toArray();
        }
    }
}
