/*
 * Bounds the configured bounce count and decides, for one collision, whether a Bounce rule
 * reflects the projectile. clamp and isConfigured share the range 1 to 10, with 0 meaning
 * unconfigured.
 */
package com.nortevia.spell.v2;

/** Bounce limits and the decision whether a block hit bounces. */
public final class FluxBouncePolicy {
    public static final int MIN_BOUNCES = 1;
    public static final int MAX_BOUNCES = 10;

    private FluxBouncePolicy() {
    }

    /**
     * Any non-positive value stays 0, meaning unconfigured. Other values are pulled into range, so
     * 15 becomes 10 and 3 stays 3.
     */
    public static int clamp(int value) {
        if (value <= 0) return 0;
        return Math.max(MIN_BOUNCES, Math.min(MAX_BOUNCES, value));
    }

    public static boolean isConfigured(int value) {
        return value >= MIN_BOUNCES && value <= MAX_BOUNCES;
    }

    public enum Decision {
        BOUNCE,
        OVERRIDDEN_BY_IF,
        LIMIT_REACHED,
        NOT_APPLICABLE
    }

    /**
     * @param completedBounces bounces already completed
     * @param anotherIfMatched whether another IF also matched
     */
    public static Decision decide(FluxProjectileRule bounceRule, FluxHitType collision,
                                  int completedBounces, boolean anotherIfMatched) {
        // The checks run in a fixed order: first a missing or non-Bounce rule, then another
        // matching IF, which overrides the bounce, then anything other than a block hit. The count
        // limit itself is left to the rule's shouldBounceAfterBlockHit, called with false.
        if (bounceRule == null || bounceRule.action() != FluxAction.BOUNCE) return Decision.NOT_APPLICABLE;
        if (anotherIfMatched) return Decision.OVERRIDDEN_BY_IF;
        if (collision != FluxHitType.BLOCK_HIT) return Decision.NOT_APPLICABLE;
        return bounceRule.shouldBounceAfterBlockHit(completedBounces, false)
                ? Decision.BOUNCE : Decision.LIMIT_REACHED;
    }
}
