/*
 * Turns a carrier item and a tradeoff from 0 to 1000 into a mana cost and a cooldown. The base
 * mana and a base cooldown derived from it mark the midpoint at 500. Below the midpoint, mana
 * falls and cooldown rises by reciprocal powers of two. Above it, cooldown is pulled geometrically
 * toward 10 ms and mana grows with the speed-up.
 */
package com.nortevia.spell.unified;

import com.nortevia.spell.v2.FluxManaBalance;

import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

public final class FluxSpellBalance {
    public static final int MIN_MANA = 1;
    /** Lower bound for every resolved cooldown. */
    public static final long MIN_COOLDOWN_MILLIS = 10L;
    public static final int DEFAULT_TRADEOFF = 500;

    private static final double LOW_MANA_EXPONENT = 0.75D;
    private static final double RAPID_CAST_MANA_EXPONENT = 0.72D;

    private FluxSpellBalance() {}

    public static Values calculate(ItemStack carrier, int tradeoff) {
        int target = Mth.m_14045_(tradeoff, 0, 1000);
        // Maps 0..1000 onto -1..1 around the default tradeoff
        double balance = (target - 500) / 500.0D;
        int baseMana = Math.max(MIN_MANA, FluxManaBalance.baseMana(carrier));
        int baseTicks = Math.max(
            10 + (int) Math.round(baseMana * 2.5D),
            FluxManaBalance.minimumCooldownTicks(carrier));
        // Ticks become milliseconds at 50 ms per tick.
        double baseMillis = Math.max(MIN_COOLDOWN_MILLIS, baseTicks * 50.0D);

        double manaMultiplier;
        double cooldownMillis;
        // Tradeoff 0 gives balance -1 and depth -0.75, so mana is about 0.59 times the base and
        // cooldown about 1.68 times the base.
        if (balance <= 0.0D) {
            double lowTideDepth = LOW_MANA_EXPONENT * balance;
            manaMultiplier = Math.pow(2.0D, lowTideDepth);
            cooldownMillis = baseMillis * Math.pow(2.0D, -lowTideDepth);
        } else {
            double storm = Mth.m_14008_(balance, 0.0D, 1.0D);
            storm = Math.pow(storm, 1.1D);
            // Storm 0 keeps baseMillis and storm 1 reaches exactly the minimum. For example, base
            // mana 4 gives 20 ticks, or 1000 ms, when the carrier's minimum is at most 20.
            // Tradeoff 1000 then gives 10 ms, a time scale of 100 and mana near 4 × 27.5, which is
            // 110.
            cooldownMillis = baseMillis * Math.pow(MIN_COOLDOWN_MILLIS / baseMillis, storm);
            double rawTimeScale = baseMillis / Math.max(MIN_COOLDOWN_MILLIS, cooldownMillis);
            manaMultiplier = Math.pow(rawTimeScale, RAPID_CAST_MANA_EXPONENT);
        }

        int mana = Math.max(MIN_MANA, positiveInt(baseMana * manaMultiplier));
        long resolvedCooldown = Math.max(MIN_COOLDOWN_MILLIS, positiveLong(cooldownMillis));
        // Pins the maximum tradeoff to the exact floor so that rounding in pow cannot leave it a
        // millisecond above.
        if (target >= 1000) {
            resolvedCooldown = MIN_COOLDOWN_MILLIS;
        }
        return new Values(mana, resolvedCooldown, target);
    }

    private static int positiveInt(double value) {
        // NaN, infinite or oversized results saturate at the maximum instead of wrapping around.
        if (!Double.isFinite(value) || value >= Integer.MAX_VALUE) return Integer.MAX_VALUE;
        return Math.max(MIN_MANA, (int) Math.round(value));
    }

    private static long positiveLong(double value) {
        if (!Double.isFinite(value) || value >= Long.MAX_VALUE) return Long.MAX_VALUE;
        return Math.max(1L, Math.round(value));
    }

    public record Values(int manaCost, long cooldownMillis, int tradeoff) {
        public int cooldownTicks() {
            if (cooldownMillis <= 0L) return 0;
            // Rounds up to whole ticks, with at least one. 10 ms gives 1 tick and 1001 ms gives
            // 21.
            return (int) Math.min(Integer.MAX_VALUE, Math.max(1L, (cooldownMillis + 49L) / 50L));
        }
    }
}
