/*
 * Describes how a ritual's instability is set up: its base chance, its mana cost and tier, and the
 * tags, graded-item inputs, brazier and censer preferences and final clamp range that other code
 * reads. Instances are immutable. The Builder gathers values into mutable collections, and the
 * private constructor copies them and normalizes the numbers. fromSignature fills a builder from
 * balance and mana data keyed by the signature id, and turns fire requirements into brazier
 * preferences. A shared disabled instance stands in for rituals with no signature.
 */
package com.nortevia.ritual;

import com.nortevia.potioncraft.PotioncraftingManager;
import com.nortevia.ritual.matching.RitualComponentRequirement;
import com.nortevia.ritual.matching.RitualFireRequirement;
import com.nortevia.ritual.matching.RitualSignature;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

public final class RitualInstabilityProfile {

    /**
     * The shared disabled profile has zero base and mana, no tier, no preferences and the full
     * 0..100 clamp.
     */
    private static final RitualInstabilityProfile DISABLED = new RitualInstabilityProfile(
            false, 0.0, 0, RitualPowerTier.NONE, Set.of(), Set.of(), List.of(), List.of(), List.of(),
            0.0, 100.0);

    private final boolean enabled;
    private final double baseInstability;
    private final int requiredMana;
    private final RitualPowerTier powerTier;
    private final Set<RitualInstabilityTag> tags;
    private final Set<RitualItemGradeInput> gradeInputs;
    private final List<RitualItemGradePreference> gradeInputPreferences;
    private final List<RitualBrazierPreference> brazierPreferences;
    private final List<RitualCenserPreference> censerPreferences;
    private final double minimumFinalInstability;
    private final double maximumFinalInstability;

    private RitualInstabilityProfile(boolean enabled, double baseInstability, int requiredMana,
            RitualPowerTier powerTier, Set<RitualInstabilityTag> tags,
            Set<RitualItemGradeInput> gradeInputs,
            List<RitualItemGradePreference> gradeInputPreferences,
            List<RitualBrazierPreference> brazierPreferences,
            List<RitualCenserPreference> censerPreferences,
            double minimumFinalInstability, double maximumFinalInstability) {
        this.enabled = enabled;
        this.baseInstability = RitualInstabilityResult.clamp(baseInstability);
        // A negative mana cost is stored as 0, and a null tier becomes NONE.
        this.requiredMana = Math.max(0, requiredMana);
        this.powerTier = powerTier == null ? RitualPowerTier.NONE : powerTier;
        // copyOf gives unmodifiable snapshots, so a builder changed after build cannot alter this
        // profile. A null element added to a builder list makes the copy throw
        // NullPointerException at build time.
        this.tags = Set.copyOf(tags);
        this.gradeInputs = Set.copyOf(gradeInputs);
        this.gradeInputPreferences = List.copyOf(gradeInputPreferences);
        this.brazierPreferences = List.copyOf(brazierPreferences);
        this.censerPreferences = List.copyOf(censerPreferences);
        this.minimumFinalInstability = RitualInstabilityResult.clamp(minimumFinalInstability);
        // The maximum is raised to at least the minimum after both are clamped. finalClamp(40, 20)
        // becomes 40..40, and finalClamp(-5, 150) becomes 0..100.
        this.maximumFinalInstability = Math.max(this.minimumFinalInstability, RitualInstabilityResult.clamp(maximumFinalInstability));
    }

    public static RitualInstabilityProfile disabled() { return DISABLED; }

    public static Builder builder() { return new Builder(); }

    /** Builds a profile from the ritual's balance and mana data and its fire requirements. */
    public static RitualInstabilityProfile fromSignature(RitualSignature signature) {
        // A null signature maps to the shared disabled profile rather than to a fresh build.
        if (signature == null) return disabled();
        Builder builder = builder().baseInstability(RitualBalance.baseInstability(signature.id()));
        boolean hasFirePreference = false;
        int requiredMana = RitualManaCosts.requiredMana(signature.id());
        RitualPowerTier manaTier = RitualManaCosts.powerTier(signature.id());
        // Only a positive cost and a non-NONE tier are passed on. Otherwise the builder keeps its
        // 0 and NONE defaults.
        if (requiredMana > 0) builder.requiredMana(requiredMana);
        if (manaTier != RitualPowerTier.NONE) builder.powerTier(manaTier);
        for (RitualComponentRequirement component : signature.components()) {
            // Each fire requirement adds one brazier preference at its point, in component order.
            // An unlisted kind adds no preference but still counts as a fire preference for the
            // fallback below.
            if (component instanceof RitualFireRequirement fire) {
                switch (fire.kind()) {
                    case NORMAL -> builder.brazierPreference(RitualBrazierPreference.normal(fire.point()));
                    case SOUL -> builder.brazierPreference(RitualBrazierPreference.soul(fire.point()));
                    case ANY -> builder.brazierPreference(RitualBrazierPreference.any(fire.point()));
                    default -> { }
                }
                hasFirePreference = true;
            }
        }
        // The flat base of 6.0 replaces the balance value only when there is no fire requirement,
        // no affinity data for the id and no positive mana cost. A signature with a single NORMAL
        // fire keeps its RitualBalance value.
        if (!hasFirePreference && !RitualAffinityData.hasRitual(signature.id()) && requiredMana <= 0) builder.baseInstability(6.0);
        return builder.build();
    }

    public boolean enabled() { return enabled; }
    public double baseInstability() { return baseInstability; }
    public int requiredMana() { return requiredMana; }
    public RitualPowerTier powerTier() { return powerTier; }
    public Set<RitualInstabilityTag> tags() { return tags; }
    public Set<RitualItemGradeInput> gradeInputs() { return gradeInputs; }
    public List<RitualItemGradePreference> gradeInputPreferences() { return gradeInputPreferences; }
    public List<RitualBrazierPreference> brazierPreferences() { return brazierPreferences; }
    public List<RitualCenserPreference> censerPreferences() { return censerPreferences; }
    public double minimumFinalInstability() { return minimumFinalInstability; }
    public double maximumFinalInstability() { return maximumFinalInstability; }

    /**
     * A linear scan returns the first preference for the herb, so later duplicates are never seen.
     * A null herb or no match returns null.
     */
    public RitualCenserPreference censerPreferenceFor(PotioncraftingManager.Herb herb) {
        if (herb == null) return null;
        for (RitualCenserPreference preference : censerPreferences) {
            if (preference.herb() == herb) return preference;
        }
        return null;
    }

    public boolean hasTag(RitualInstabilityTag tag) { return tags.contains(tag); }
    public boolean usesGradeInput(RitualItemGradeInput input) { return gradeInputs.contains(input); }

    /**
     * Starts enabled with zero base and mana, tier NONE, empty collections and a 0..100 clamp.
     * build may be called again because each call copies the current state.
     */
    public static final class Builder {
        private boolean enabled = true;
        private double baseInstability;
        private int requiredMana;
        private RitualPowerTier powerTier = RitualPowerTier.NONE;
        private final EnumSet<RitualInstabilityTag> tags = EnumSet.noneOf(RitualInstabilityTag.class);
        private final EnumSet<RitualItemGradeInput> gradeInputs = EnumSet.noneOf(RitualItemGradeInput.class);
        private final List<RitualItemGradePreference> gradeInputPreferences = new ArrayList<>();
        private final List<RitualBrazierPreference> brazierPreferences = new ArrayList<>();
        private final List<RitualCenserPreference> censerPreferences = new ArrayList<>();
        private double minimumFinalInstability = 0.0, maximumFinalInstability = 100.0;

        private Builder() {}
        /**
         * Only clears the enabled flag, and all other settings are still carried into the profile.
         */
        public Builder disabled() { this.enabled = false; return this; }
        public Builder baseInstability(double value) { this.baseInstability = value; return this; }
        public Builder requiredMana(int value) { this.requiredMana = value; return this; }
        public Builder powerTier(RitualPowerTier value) { this.powerTier = value; return this; }
        public Builder tag(RitualInstabilityTag value) { this.tags.add(value); return this; }
        /**
         * This overload records the input alone, with no position. The two below also append a
         * positional preference.
         */
        public Builder gradeInput(RitualItemGradeInput value) { this.gradeInputs.add(value); return this; }
        /**
         * The EnumSet ignores a repeated input, but the preference list keeps every call, so one
         * input can appear at several points.
         */
        public Builder gradeInput(RitualLayoutPoint point, RitualItemGradeInput input) {
            this.gradeInputs.add(input); this.gradeInputPreferences.add(RitualItemGradePreference.of(point, input)); return this;
        }
        public Builder gradeInput(RitualItemGradePreference value) {
            this.gradeInputs.add(value.input()); this.gradeInputPreferences.add(value); return this;
        }
        public Builder brazierPreference(RitualBrazierPreference value) { this.brazierPreferences.add(value); return this; }
        public Builder censerPreference(RitualCenserPreference value) { this.censerPreferences.add(value); return this; }
        /**
         * Raw values are stored here, and clamping and ordering happen in the profile constructor.
         */
        public Builder finalClamp(double minimum, double maximum) {
            this.minimumFinalInstability = minimum; this.maximumFinalInstability = maximum; return this;
        }
        public RitualInstabilityProfile build() {
            return new RitualInstabilityProfile(enabled, baseInstability, requiredMana, powerTier, tags, gradeInputs,
                    gradeInputPreferences, brazierPreferences, censerPreferences, minimumFinalInstability, maximumFinalInstability);
        }
    }
}
