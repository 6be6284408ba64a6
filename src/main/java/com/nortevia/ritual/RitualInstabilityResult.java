/*
 * Holds a computed instability figure and rolls against it. The constructor clamps the base and
 * the clamp bounds to 0..100, keeps the unclamped total as given, and derives finalInstability by
 * clamping that total into the ritual-specific range. Null modifiers, offering or mana parts are
 * replaced by empty defaults. roll scales one draw from the RandomSource by 100 and compares it
 * with finalInstability. The summary methods read modifiers by case-insensitive source substring,
 * and the static format and clamp helpers supply one-decimal text and 0..100 ranges to the other
 * classes here.
 */
package com.nortevia.ritual;

import java.util.List;
import java.util.Locale;

import net.minecraft.util.RandomSource;

public final class RitualInstabilityResult {

    /**
     * The shared stable result is disabled, with zero base and total and the full clamp range.
     */
    private static final RitualInstabilityResult STABLE = new RitualInstabilityResult(
            0.0, 0.0, List.of(), RitualOfferingInstability.empty(),
            RitualManaTransaction.fromSnapshot(0, null, 0, 0, false), false, 0.0, 100.0);

    private final double baseInstability;
    private final double finalBeforeClamp;
    private final double finalInstability;
    private final List<RitualInstabilityModifier> modifiers;
    private final RitualOfferingInstability offeringInstability;
    private final RitualManaTransaction manaTransaction;
    private final boolean enabled;
    private final double minimumClamp;
    private final double maximumClamp;

    public RitualInstabilityResult(double baseInstability, double finalBeforeClamp,
            List<RitualInstabilityModifier> modifiers, RitualOfferingInstability offeringInstability,
            RitualManaTransaction manaTransaction, boolean enabled, double minimumClamp, double maximumClamp) {
        this.baseInstability = clamp(baseInstability);
        this.finalBeforeClamp = finalBeforeClamp;
        this.minimumClamp = clamp(minimumClamp);
        this.maximumClamp = Math.max(this.minimumClamp, clamp(maximumClamp));
        // With a 10..60 range, a total of 75 gives 60 and a total of -5 gives 10. The result
        // always lies in 0..100 because the bounds do.
        this.finalInstability = Math.max(this.minimumClamp, Math.min(this.maximumClamp, finalBeforeClamp));
        this.modifiers = List.copyOf(modifiers == null ? List.of() : modifiers);
        this.offeringInstability = offeringInstability == null ? RitualOfferingInstability.empty() : offeringInstability;
        this.manaTransaction = manaTransaction == null ? RitualManaTransaction.fromSnapshot(0, null, 0, 0, false) : manaTransaction;
        this.enabled = enabled;
    }

    public static RitualInstabilityResult stable() { return STABLE; }
    public double baseInstability() { return baseInstability; }
    public double finalBeforeClamp() { return finalBeforeClamp; }
    public double finalInstability() { return finalInstability; }
    public List<RitualInstabilityModifier> modifiers() { return modifiers; }
    public RitualOfferingInstability offeringInstability() { return offeringInstability; }
    public RitualManaTransaction manaTransaction() { return manaTransaction; }
    public boolean enabled() { return enabled; }
    public double minimumClamp() { return minimumClamp; }
    public double maximumClamp() { return maximumClamp; }
    public boolean isStable() { return finalInstability <= 0.0; }

    public RitualInstabilityRoll roll(RandomSource random) {
        // Failure needs both enabled and a value strictly below finalInstability. With 25.0, a
        // value of 24.9 fails and 25.0 succeeds, and a disabled result never fails.
        double rolled = random.m_188500_() * 100.0;
        return new RitualInstabilityRoll(rolled, enabled && rolled < finalInstability);
    }

    /**
     * Each call makes a fresh draw, so calling shouldFail and roll separately uses two different
     * values.
     */
    public boolean shouldFail(RandomSource random) { return roll(random).failed(); }

    public String playerSummary() {
        if (!enabled) return "Ritual instability is disabled.";
        if (finalInstability <= 0.0) return "Ritual instability: stable.";
        // The strongest modifier is chosen by absolute delta, so -8 beats +5. The comparison is
        // strict, so on a tie the earlier modifier wins.
        RitualInstabilityModifier strongest = null;
        for (RitualInstabilityModifier modifier : modifiers) {
            if (strongest == null || Math.abs(modifier.percentDelta()) > Math.abs(strongest.percentDelta())) strongest = modifier;
        }
        if (strongest == null) return "Ritual instability: " + format(finalInstability) + "%.";
        return "Ritual instability " + format(finalInstability) + "%: " + strongest.description();
    }

    public boolean hasModifierSource(String sourceFragment) {
        // A null or blank fragment matches nothing. Locale.ROOT lowercasing keeps the match
        // independent of the server locale.
        if (sourceFragment == null || sourceFragment.isBlank()) return false;
        String needle = sourceFragment.toLowerCase(Locale.ROOT);
        return modifiers.stream().anyMatch(m -> m.source().toLowerCase(Locale.ROOT).contains(needle));
    }

    public double modifierSubtotal(String sourceFragment) {
        // A null or blank fragment gives 0.0. Otherwise every matching delta is summed, including
        // those that cancel each other out.
        if (sourceFragment == null || sourceFragment.isBlank()) return 0.0;
        String needle = sourceFragment.toLowerCase(Locale.ROOT);
        return modifiers.stream()
                .filter(m -> m.source().toLowerCase(Locale.ROOT).contains(needle))
                .mapToDouble(RitualInstabilityModifier::percentDelta)
                .sum();
    }

    public String debugSummary() {
        if (!enabled) return "instability disabled";
        StringBuilder builder = new StringBuilder("base=").append(format(baseInstability)).append('%');
        for (RitualInstabilityModifier modifier : modifiers) {
            builder.append("; ").append(modifier.source()).append(' ')
                    .append(modifier.percentDelta() >= 0.0 ? "+" : "")
                    .append(format(modifier.percentDelta())).append("% ")
                    .append(modifier.description());
        }
        builder.append("; beforeClamp=").append(format(finalBeforeClamp)).append('%')
                .append("; final=").append(format(finalInstability)).append('%');
        if (minimumClamp > 0.0 || maximumClamp < 100.0) {
            builder.append("; specialClamp=").append(format(minimumClamp)).append("..")
                    .append(format(maximumClamp)).append('%');
        }
        return builder.toString();
    }

    /**
     * Locale.ROOT fixes '.' as the decimal separator, so 3.14159 always prints "3.1".
     */
    public static String format(double value) { return String.format(Locale.ROOT, "%.1f", value); }
    public static double clamp(double value) { return Math.max(0.0, Math.min(100.0, value)); }
}
