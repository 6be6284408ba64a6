/*
 * Computes a ritual's instability percentage as the profile's base value plus a list of signed
 * modifiers. Negative deltas stabilize the rite and positive deltas destabilize it. calculate
 * first adds an offering-tier entry from RitualOfferingTierRegistry. It then runs each rule in
 * RULES in list order; each rule reads the shared RitualInstabilityContext and returns zero or
 * more modifiers. The sum is returned together with the full modifier list so that every
 * contribution stays visible in the result.
 */
package com.nortevia.ritual;

import com.nortevia.block.entity.OfferingTrayBlockEntity;
import com.nortevia.block.entity.RitualBrazierBlockEntity;
import com.nortevia.potioncraft.PotioncraftingManager;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.HoeItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.PickaxeItem;
import net.minecraft.world.item.ShovelItem;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tier;
import net.minecraft.world.item.Tiers;

public final class RitualInstabilityCalculator {
    /**
     * Modifiers appear in the result in this order. Every rule calls context.profile() without a
     * null check, so the rules depend on calculate having already returned for a null profile.
     */
    private static final List<RitualInstabilityRule> RULES = List.of(
        RitualInstabilityCalculator::preferredFireRule,
        RitualInstabilityCalculator::censerSmokeRule,
        RitualInstabilityCalculator::itemGradeRule,
        RitualInstabilityCalculator::environmentRule,
        RitualInstabilityCalculator::lowZoneHighTierRule,
        RitualInstabilityCalculator::manaRule
    );

    private RitualInstabilityCalculator() {
    }

    public static RitualInstabilityResult calculate(RitualInstabilityContext context) {
        RitualInstabilityProfile profile = context.profile();

        // A null or disabled profile short-circuits before any world scanning, offering lookup or
        // mana use.
        if (profile == null || !profile.enabled()) {
            return RitualInstabilityResult.stable();
        }

        RitualOfferingInstability offeringInstability = RitualOfferingTierRegistry.calculateOfferingInstability(
            context.level(),
            context.match()
        );

        List<RitualInstabilityModifier> modifiers = new ArrayList<>();

        // A zero clamped subtotal adds no entry, so "offering tier" is listed only when the
        // offering actually moved the value.
        if (offeringInstability.clampedSubtotal() != 0.0) {
            modifiers.add(new RitualInstabilityModifier(
                "offering tier",
                offeringInstability.clampedSubtotal(),
                "eligible offering subtotal after clamp"
            ));
        }

        for (RitualInstabilityRule rule : RULES) {
            modifiers.addAll(rule.apply(context));
        }

        // The value is the base plus every delta and is not clamped here. For example, base 20
        // with deltas -30 and +18 gives 8. The profile's minimum and maximum final instability are
        // passed into the result next to this value.
        double value = profile.baseInstability();

        for (RitualInstabilityModifier modifier : modifiers) {
            value += modifier.percentDelta();
        }

        return new RitualInstabilityResult(
            profile.baseInstability(),
            value,
            modifiers,
            offeringInstability,
            context.manaTransaction(),
            true,
            profile.minimumFinalInstability(),
            profile.maximumFinalInstability()
        );
    }

    /**
     * Checks each brazier preference against the fire that is actually burning at that layout
     * point. A matching fire earns the preferred bonus and a different fire earns the wrong-fire
     * penalty. Points set to ANY, and points with no burning brazier, add nothing.
     */
    private static List<RitualInstabilityModifier> preferredFireRule(RitualInstabilityContext context) {
        if (context.match() == null || context.profile().brazierPreferences().isEmpty()) {
            return List.of();
        }

        List<RitualInstabilityModifier> modifiers = new ArrayList<>();

        for (RitualBrazierPreference preference : context.profile().brazierPreferences()) {
            if (preference.preferredFire() == RitualPreferredFire.ANY) {
                continue;
            }

            ActualFire actual = actualFireAt(context, preference.point());

            if (actual == ActualFire.NONE) {
                continue;
            }

            boolean preferred =
                (preference.preferredFire() == RitualPreferredFire.NORMAL && actual == ActualFire.NORMAL)
                    || (preference.preferredFire() == RitualPreferredFire.SOUL && actual == ActualFire.SOUL);

            if (preferred) {
                // The bonus is forced negative, so a configured 5 or -5 both give -5; a zero bonus
                // adds no entry.
                if (preference.preferredFireBonus() != 0) {
                    modifiers.add(new RitualInstabilityModifier(
                        "brazier fire",
                        -Math.abs(preference.preferredFireBonus()),
                        preference.point() + " used preferred " + actual.label + " fire"
                    ));
                }
            } else {
                // The penalty is floored at zero, so a negative configured penalty cannot turn the
                // wrong fire into a reward. A zero penalty still adds a listed entry.
                modifiers.add(new RitualInstabilityModifier(
                    "brazier fire",
                    Math.max(0, preference.wrongFirePenalty()),
                    preference.point() + " used " + actual.label + " fire instead of " + preference.preferredFire().name().toLowerCase() + " fire"
                ));
            }
        }

        return modifiers;
    }

    /**
     * Looks at the component position and the blocks directly below and above it. The first
     * position holding a burning RitualBrazierBlockEntity decides the result, and NONE is returned
     * when no position does.
     */
    private static ActualFire actualFireAt(RitualInstabilityContext context, RitualLayoutPoint point) {
        BlockPos pos = context.match().componentPosition(point);

        for (BlockPos checkPos : BlockPos.m_121940_(
            pos.m_7918_(0, -1, 0),
            pos.m_7918_(0, 1, 0)
        )) {
            // Positions for which level.m_46805_ is false are skipped before their block entity is
            // read.
            if (!context.level().m_46805_(checkPos)) {
                continue;
            }

            if (!(context.level().m_7702_(checkPos) instanceof RitualBrazierBlockEntity brazier)) {
                continue;
            }

            if (!brazier.isBurning()) {
                continue;
            }

            // Soul is tested before normal, so a brazier reporting both counts as soul. A burning
            // brazier that reports neither is passed over and the search goes on.
            if (brazier.isSoulFire()) {
                return ActualFire.SOUL;
            }

            if (brazier.isNormalFire()) {
                return ActualFire.NORMAL;
            }
        }

        return ActualFire.NONE;
    }

    private static List<RitualInstabilityModifier> itemGradeRule(RitualInstabilityContext context) {
        if (context.match() == null || context.profile().gradeInputPreferences().isEmpty()) {
            return List.of();
        }

        List<RitualInstabilityModifier> modifiers = new ArrayList<>();

        for (RitualItemGradePreference preference : context.profile().gradeInputPreferences()) {
            // Only TOOL inputs are graded here; every other input kind falls into the empty
            // default and adds nothing.
            switch (preference.input()) {
                case TOOL -> applyToolGrade(context, preference, modifiers);
                default -> {
                }
            }
        }

        return modifiers;
    }

    private static void applyToolGrade(
        RitualInstabilityContext context,
        RitualItemGradePreference preference,
        List<RitualInstabilityModifier> modifiers
    ) {
        // A layout point with no tray yields ItemStack.f_41583_, which then goes through the same
        // m_41619_ check as a tray's stored item.
        ItemStack stack = context.match()
            .tray(context.level(), preference.point())
            .map(OfferingTrayBlockEntity::getStoredItem)
            .orElse(ItemStack.f_41583_);

        if (stack.m_41619_()) {
            return;
        }

        ToolGrade grade = toolGrade(stack);

        // Wood tools and items that are not tools have a zero bonus, so they add no entry.
        if (grade.bonus == 0) {
            return;
        }

        // The grade bonus is subtracted, so a diamond tool contributes -30.
        modifiers.add(new RitualInstabilityModifier(
            "tool grade",
            -grade.bonus,
            preference.point() + " " + grade.label + " tool stability"
        ));
    }

    /**
     * Only axes, pickaxes, shovels, hoes and swords are graded. The vanilla tiers are matched by
     * identity against the Tiers constants before the generic fallback is used.
     */
    private static ToolGrade toolGrade(ItemStack stack) {
        Tier tier = null;

        if (stack.m_41720_() instanceof AxeItem axe) {
            tier = axe.m_43314_();
        } else if (stack.m_41720_() instanceof PickaxeItem pickaxe) {
            tier = pickaxe.m_43314_();
        } else if (stack.m_41720_() instanceof ShovelItem shovel) {
            tier = shovel.m_43314_();
        } else if (stack.m_41720_() instanceof HoeItem hoe) {
            tier = hoe.m_43314_();
        } else if (stack.m_41720_() instanceof SwordItem sword) {
            tier = sword.m_43314_();
        }

        if (tier == null) {
            return new ToolGrade("non-tool", 0);
        }

        if (tier == Tiers.NETHERITE) {
            return new ToolGrade("netherite", 35);
        }

        if (tier == Tiers.DIAMOND) {
            return new ToolGrade("diamond", 30);
        }

        if (tier == Tiers.IRON) {
            return new ToolGrade("iron", 18);
        }

        if (tier == Tiers.STONE) {
            return new ToolGrade("stone", 10);
        }

        if (tier == Tiers.GOLD) {
            return new ToolGrade("gold", 6);
        }

        if (tier == Tiers.WOOD) {
            return new ToolGrade("wood", 0);
        }

        // Other tiers scale with m_6604_() times 10, clamped to 0..40. For example, 3 gives 30, 5
        // gives 50 clamped to 40, and a negative value gives 0.
        int levelBonus = Math.max(0, Math.min(40, tier.m_6604_() * 10));
        return new ToolGrade("custom-tier-" + tier.m_6604_(), levelBonus);
    }

    /**
     * Scans censer smoke near the focus only when the ritual has affinity data or the profile
     * lists censer preferences. A found smoke is scored against those; for most rituals, pairs of
     * opposed herbs add a further penalty.
     */
    private static List<RitualInstabilityModifier> censerSmokeRule(RitualInstabilityContext context) {
        boolean hasAffinityData = RitualAffinityData.hasRitual(context.ritualId());
        boolean hasManualPreferences = !context.profile().censerPreferences().isEmpty();

        if (!hasAffinityData && !hasManualPreferences) {
            return List.of();
        }

        List<RitualCenserSmoke> smokes = RitualCenserSmokeScanner.scan(context.level(), context.focusPos());

        if (smokes.isEmpty()) {
            return List.of();
        }

        // The exorcism ritual bypasses the opposition and per-smoke scoring entirely. It gets a
        // flat -5 if any smoke is mugwort or silver sage, and nothing otherwise.
        if ("exorcism".equals(context.ritualId())) {
            boolean qualifying = smokes.stream().anyMatch(smoke ->
                smoke.herb() == PotioncraftingManager.Herb.MUGWORT
                    || smoke.herb() == PotioncraftingManager.Herb.SILVER_SAGE
            );

            return qualifying
                ? List.of(new RitualInstabilityModifier("censer", -5.0, "qualifying exorcism smoke support"))
                : List.of();
        }

        List<RitualInstabilityModifier> modifiers = new ArrayList<>();

        // Each unordered pair is checked once and adds +18 when the herbs are opposed. For
        // example, three smokes with two opposed pairs add +36.
        for (int i = 0; i < smokes.size(); i++) {
            for (int j = i + 1; j < smokes.size(); j++) {
                if (PotioncraftingManager.areOpposed(smokes.get(i).herb(), smokes.get(j).herb())) {
                    modifiers.add(new RitualInstabilityModifier(
                        "censer smoke",
                        18.0,
                        smokes.get(i).herb().label() + " opposes " + smokes.get(j).herb().label()
                    ));
                }
            }
        }

        // When affinity data exists for the ritual it replaces the profile's manual censer
        // preferences for every smoke.
        for (RitualCenserSmoke smoke : smokes) {
            if (hasAffinityData) {
                applyAffinityCenserSmoke(context, smoke, modifiers);
            } else {
                applyManualCenserSmoke(context, smoke, modifiers);
            }
        }

        return modifiers;
    }

    private static void applyAffinityCenserSmoke(
        RitualInstabilityContext context,
        RitualCenserSmoke smoke,
        List<RitualInstabilityModifier> modifiers
    ) {
        RitualAffinityTier tier = RitualAffinityData.tier(context.ritualId(), smoke.herb());
        int delta = affinitySmokeDelta(tier, smoke.form());

        modifiers.add(new RitualInstabilityModifier(
            "censer affinity",
            delta,
            smoke.herb().label()
                + " "
                + smoke.form().label()
                + " is "
                + tier.name()
                + " for "
                + context.ritualId()
                + ": "
                + affinityTierDescription(tier)
        ));
    }

    private static void applyManualCenserSmoke(
        RitualInstabilityContext context,
        RitualCenserSmoke smoke,
        List<RitualInstabilityModifier> modifiers
    ) {
        // A herb with no manual preference contributes nothing.
        RitualCenserPreference preference = context.profile().censerPreferenceFor(smoke.herb());

        if (preference == null) {
            return;
        }

        int strength = smokeStrength(smoke.form());

        // Any influence other than STABILIZE agitates. An extract smoke stabilizes by -12 or
        // agitates by +16.
        if (preference.influence() == RitualCenserInfluence.STABILIZE) {
            modifiers.add(new RitualInstabilityModifier(
                "censer smoke",
                -strength,
                smoke.herb().label() + " " + smoke.form().label() + " stabilizes the rite"
            ));
        } else {
            modifiers.add(new RitualInstabilityModifier(
                "censer smoke",
                strength + 4,
                smoke.herb().label() + " " + smoke.form().label() + " agitates the rite"
            ));
        }
    }

    /**
     * Maps an affinity tier and a smoke form to a delta, using smokeStrength as the scale.
     * Examples: T5 extract gives -16, T4 dried gives -8, T2 fresh gives max(2,2)=2, T2 extract
     * gives 6, and T0 dried gives +16. The switch has no default, so a new RitualAffinityTier
     * constant needs a case here and in affinityTierDescription.
     */
    private static int affinitySmokeDelta(RitualAffinityTier tier, PotioncraftingManager.CenserForm form) {
        int strength = smokeStrength(form);

        return switch (tier) {
            case T5 -> -(strength + 4);
            case T4 -> -strength;
            case T2 -> Math.max(2, strength / 2);
            case T0 -> strength + 8;
        };
    }

    private static String affinityTierDescription(RitualAffinityTier tier) {
        return switch (tier) {
            case T5 -> "perfect affinity stabilizes strongly";
            case T4 -> "strong affinity stabilizes";
            case T2 -> "weak neutral smoke slightly burdens the rite";
            case T0 -> "no affinity destabilizes the rite";
        };
    }

    /**
     * The strength grows with processing (fresh 4, dried 8, extract 12). The switch has no
     * default, so a new CenserForm needs a case.
     */
    private static int smokeStrength(PotioncraftingManager.CenserForm form) {
        return switch (form) {
            case FRESH -> 4;
            case DRIED -> 8;
            case EXTRACT -> 12;
        };
    }

    /**
     * The two weather checks are independent and can stack. A ritual tagged both LIGHT and NIGHT
     * during a daytime thunderstorm gets 15 plus 8, which is 23.
     */
    private static List<RitualInstabilityModifier> environmentRule(RitualInstabilityContext context) {
        List<RitualInstabilityModifier> modifiers = new ArrayList<>();

        if (context.profile().hasTag(RitualInstabilityTag.LIGHT) && context.thundering()) {
            modifiers.add(new RitualInstabilityModifier(
                "weather",
                15.0,
                "thunderstorm resists a light ritual"
            ));
        }

        if (context.profile().hasTag(RitualInstabilityTag.NIGHT) && context.day()) {
            // A daytime thunderstorm softens the night penalty from 18 to 8.
            modifiers.add(new RitualInstabilityModifier(
                "day/night",
                context.thundering() ? 8.0 : 18.0,
                context.thundering()
                    ? "daytime thunderstorm partly shelters a night rite"
                    : "clean daylight destabilizes a night rite"
            ));
        }

        return modifiers;
    }

    /**
     * Penalizes a ritual that runs in a zone below the stable zone for its power tier, at 8 per
     * zone short.
     */
    private static List<RitualInstabilityModifier> lowZoneHighTierRule(RitualInstabilityContext context) {
        int stableZone = stableZoneFor(context.profile().powerTier());

        if (stableZone <= 0 || context.zone() >= stableZone) {
            return List.of();
        }

        // For example, a HIGH ritual (stable zone 3) in zone 1 misses 2 zones and gets +16, and an
        // EXTREME ritual in zone 0 gets +40.
        int missingZones = stableZone - context.zone();
        return List.of(new RitualInstabilityModifier(
            "zone",
            missingZones * 8,
            "high-tier ritual performed below stable zone " + stableZone
        ));
    }

    /**
     * NONE and LOW return 0, which lowZoneHighTierRule treats as "no zone requirement".
     */
    private static int stableZoneFor(RitualPowerTier tier) {
        return switch (tier) {
            case NONE, LOW -> 0;
            case MEDIUM -> 1;
            case HIGH -> 3;
            case EXTREME -> 5;
        };
    }

    /**
     * Passes the transaction's own instability modifier through unchanged. It is skipped when
     * there is no transaction, when no mana is required, or when the modifier is exactly 0.0.
     */
    private static List<RitualInstabilityModifier> manaRule(RitualInstabilityContext context) {
        RitualManaTransaction mana = context.manaTransaction();

        if (mana == null || mana.requiredMana() <= 0 || mana.manaInstabilityModifier() == 0.0) {
            return List.of();
        }

        // A shortfall takes priority in the text; the overflow wording is used only when no mana
        // is missing.
        String description = mana.missingMana() > 0
            ? "missing " + mana.missingMana() + "/" + mana.requiredMana() + " ritual mana"
            : "committing " + mana.countedOverflowMana() + " overflow mana";

        return List.of(new RitualInstabilityModifier(
            "mana",
            mana.manaInstabilityModifier(),
            description
        ));
    }

    /**
     * The labels fill the text of the brazier modifier descriptions.
     */
    private enum ActualFire {
        NONE("no"),
        NORMAL("normal"),
        SOUL("soul");

        private final String label;

        ActualFire(String label) {
            this.label = label;
        }
    }

    /**
     * The bonus is a stability amount that applyToolGrade applies as a negative delta.
     */
    private record ToolGrade(String label, int bonus) {
    }
}
