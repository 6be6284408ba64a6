/*
 * Pure timing rules for flux actions: ORBIT and STAY get fixed tick timeouts, other actions get 0
 * and never expire, and collisions are checked only after the creation tick once the creation
 * surface is left.
 */
package com.nortevia.spell.v2;

/**
 * ORBIT 和 STAY 两种有界续航规则的纯逻辑。
 */
public final class FluxContinuationPolicy {
    public static final int ORBIT_TIMEOUT_TICKS = 600;
    public static final int STAY_TIMEOUT_TICKS = 72_000;

    private FluxContinuationPolicy() {
    }

    /** 仅在创建所在 tick 之后且已离开创建时的表面，才评估碰撞。 */
    public static boolean mayEvaluateCollision(long creationTick, long currentTick, boolean leftCreationSurface) {
        return currentTick > creationTick && leftCreationSurface;
    }

    public static int timeoutTicks(FluxAction action) {
        if (action == FluxAction.ORBIT) return ORBIT_TIMEOUT_TICKS;
        if (action == FluxAction.STAY) return STAY_TIMEOUT_TICKS;
        return 0;
    }

    public static boolean expired(FluxAction action, long ageTicks) {
        int timeout = timeoutTicks(action);
        // ORBIT expires at age 600, not 599; a zero timeout never expires.
        return timeout > 0 && ageTicks >= timeout;
    }
}
