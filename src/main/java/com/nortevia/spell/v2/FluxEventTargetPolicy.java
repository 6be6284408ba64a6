/*
 * Decides whether two projectile events could fire on the same hit. Target groups become bit masks
 * over four flags, and two groups overlap when their masks share a bit. eventsOverlap looks at the
 * two hit types and then compares entity target groups, block materials or both, so each event
 * kind is checked only against what it can actually react to.
 */
package com.nortevia.spell.v2;

public final class FluxEventTargetPolicy {
    /**
     * One bit per flag lets composite groups be unions, e.g. ANY_AND_CASTER is 1|2|4|8 = 15 and
     * ANY is 7.
     */
    private static final int ALLY = 1;
    private static final int ENEMY = 1 << 1;
    private static final int NEUTRAL = 1 << 2;
    private static final int CASTER = 1 << 3;

    private FluxEventTargetPolicy() {}

    public static boolean overlaps(FluxTargetGroup first, FluxTargetGroup second) {
        int firstMask = mask(first);
        int secondMask = mask(second);
        // A zero mask overlaps nothing, not even another zero mask. ALLY_AND_NEUTRAL (5) against
        // ENEMY_AND_NEUTRAL (6) share NEUTRAL (4) and give true, while CASTER (8) against ANY (7)
        // gives 0 and false.
        return firstMask != 0 && secondMask != 0 && (firstMask & secondMask) != 0;
    }

    /**
     * Returns false for every pair, and FluxHitType.conflicts passes its result straight through.
     */
    public static boolean hitTypesConflict(FluxHitType first, FluxHitType second) {
        return false;
    }

    public static int mask(FluxTargetGroup group) {
        if (group == null) {
            return 0;
        }
        return switch (group) {
            case ALLY -> ALLY;
            case ENEMY -> ENEMY;
            case NEUTRAL -> NEUTRAL;
            case ALLY_AND_NEUTRAL -> ALLY | NEUTRAL;
            case ENEMY_AND_NEUTRAL -> ENEMY | NEUTRAL;
            case ANY -> ALLY | ENEMY | NEUTRAL;
            case CASTER -> CASTER;
            case ANY_AND_CASTER -> ALLY | ENEMY | NEUTRAL | CASTER;
            // Any other group constant maps to 0, which makes overlaps return false for it.
            default -> 0;
        };
    }

    public static boolean eventsOverlap(FluxProjectileRule first, FluxProjectileRule second) {
        if (first == null || second == null) {
            return false;
        }
        FluxHitType firstType = first.hitType();
        FluxHitType secondType = second.hitType();
        // An event without a chosen hit type cannot fire, so it overlaps nothing.
        if (firstType == null || secondType == null || firstType.isEmpty() || secondType.isEmpty()) {
            return false;
        }
        if (firstType == FluxHitType.BLOCK_HIT && secondType == FluxHitType.BLOCK_HIT) {
            return FluxBlockHitMaterial.overlaps(first.blockHitMaterial(), second.blockHitMaterial());
        }
        if (firstType == FluxHitType.ENTITY_HIT && secondType == FluxHitType.ENTITY_HIT) {
            return overlaps(first.targetGroup(), second.targetGroup());
        }
        // When both events accept blocks and entities, an overlap in either kind is enough.
        if (firstType == FluxHitType.BLOCK_OR_ENTITY && secondType == FluxHitType.BLOCK_OR_ENTITY) {
            boolean entity = overlaps(first.targetGroup(), second.targetGroup());
            boolean block = FluxBlockHitMaterial.overlaps(first.blockHitMaterial(), second.blockHitMaterial());
            return entity || block;
        }
        // A BLOCK_OR_ENTITY rule paired with a single-kind rule is compared only on the kind both
        // accept, in either argument order.
        if (firstType == FluxHitType.BLOCK_OR_ENTITY && secondType == FluxHitType.BLOCK_HIT) {
            return FluxBlockHitMaterial.overlaps(first.blockHitMaterial(), second.blockHitMaterial());
        }
        if (secondType == FluxHitType.BLOCK_OR_ENTITY && firstType == FluxHitType.BLOCK_HIT) {
            return FluxBlockHitMaterial.overlaps(first.blockHitMaterial(), second.blockHitMaterial());
        }
        if (firstType == FluxHitType.BLOCK_OR_ENTITY && secondType == FluxHitType.ENTITY_HIT) {
            return overlaps(first.targetGroup(), second.targetGroup());
        }
        if (secondType == FluxHitType.BLOCK_OR_ENTITY && firstType == FluxHitType.ENTITY_HIT) {
            return overlaps(first.targetGroup(), second.targetGroup());
        }
        // Every remaining pairing lands here and reports no overlap, for example BLOCK_HIT against
        // ENTITY_HIT, or any pair that involves EDGES or NUCLEUS.
        return false;
    }
}
