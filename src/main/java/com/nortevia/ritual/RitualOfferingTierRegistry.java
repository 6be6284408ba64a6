package com.nortevia.ritual;

import com.nortevia.ritual.matching.RitualItemRequirement;
import com.nortevia.ritual.matching.RitualMatchResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import com.nortevia.block.entity.OfferingTrayBlockEntity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TieredItem;

/**
 * Offering tiers of items on the trays, and the instability they bring to a ritual. A stack may
 * carry its own tier in the "iModeOfferingTier" tag (cursed items are legendary); otherwise the
 * tier follows the item's offering power, as the Codex's offering table shows: nether star
 * legendary, diamond epic, gold ingot rare, an iron sword uncommon, ritual ash common, dirt
 * mundane.
 */
public final class RitualOfferingTierRegistry {
    public static final String OFFERING_TIER_TAG = "iModeOfferingTier";
    /**
     * The offering subtotal can move a ritual's instability by at most this many points either
     * way.
     */
    public static final double MAX_OFFERING_SUBTOTAL = 30.0D;

    private RitualOfferingTierRegistry() {
    }

    /**
     * Empty stacks are mundane.
     */
    public static OfferingTier getOfferingTier(ItemStack stack) {
        if (stack == null || stack.m_41619_()) {
            return OfferingTier.MUNDANE;
        }
        // A tag naming a known tier overrides every rule below. An unrecognised name falls through
        // to the item rules.
        if (stack.m_41782_() && stack.m_41783_().m_128441_(OFFERING_TIER_TAG)) {
            Optional<OfferingTier> tagged = OfferingTier.byName(stack.m_41783_().m_128461_(OFFERING_TIER_TAG));
            if (tagged.isPresent()) {
                return tagged.get();
            }
        }
        Item item = stack.m_41720_();
        // This item is legendary whatever its offering power.
        if (item == Items.f_42686_) {
            return OfferingTier.LEGENDARY;
        }
        int power = RitualBalance.offeringPower(stack);
        // Thresholds are checked from the top: power 10 or more is legendary, 5 to 9 epic, 2 to 4
        // rare.
        if (power >= 10) {
            return OfferingTier.LEGENDARY;
        }
        if (power >= 5) {
            return OfferingTier.EPIC;
        }
        if (power >= 2) {
            return OfferingTier.RARE;
        }
        // This check comes after the power checks, so a tiered item with power 2 or more ranks by
        // its power. With less power, even 0, it is uncommon.
        if (item instanceof TieredItem) {
            return OfferingTier.UNCOMMON;
        }
        // Reached only by non-tiered items below power 2: power 1 is common, while 0 or a negative
        // power is mundane.
        if (power >= 1) {
            return OfferingTier.COMMON;
        }
        return OfferingTier.MUNDANE;
    }

    /**
     * Energy of an offering in the tiered mode: 0 for mundane up to 10 for legendary.
     */
    public static int getTierEnergy(ItemStack stack) {
        if (stack == null || stack.m_41619_()) {
            return 0;
        }
        // There is no default branch, so a new OfferingTier constant needs a case here or this
        // switch will not compile.
        return switch (getOfferingTier(stack)) {
            case MUNDANE -> 0;
            case COMMON -> 1;
            case UNCOMMON -> 2;
            case RARE -> 3;
            case EPIC -> 5;
            case LEGENDARY -> 10;
        };
    }

    public static int getOfferingInstabilityModifier(ItemStack stack) {
        return getOfferingTier(stack).getInstabilityModifier();
    }

    /**
     * Adds the tier modifier of every tray the match's item requirements point at, by offering
     * mode. Empty trays add nothing; a tray named by several requirements counts once per
     * requirement. The subtotal is clamped to +/- {@link #MAX_OFFERING_SUBTOTAL}.
     */
    public static RitualOfferingInstability calculateOfferingInstability(ServerLevel level, RitualMatchResult match) {
        // A missing level, match or requirement list gives the shared empty result rather than an
        // exception.
        if (level == null || match == null || match.itemRequirements() == null || match.itemRequirements().isEmpty()) {
            return RitualOfferingInstability.empty();
        }

        List<RitualOfferingContribution> contributions = new ArrayList<>();
        double exact = 0.0D;
        double choice = 0.0D;
        double optional = 0.0D;

        for (RitualItemRequirement requirement : match.itemRequirements()) {
            Optional<OfferingTrayBlockEntity> tray = match.tray(level, requirement.point());
            // A tray holding an item the requirement's predicate rejects counts like an empty
            // tray: tier MUNDANE and modifier 0.
            boolean occupied = tray.isPresent() && tray.get().hasStoredItem()
                    && requirement.predicate().test(tray.get().getStoredItem());
            OfferingTier tier = occupied ? getOfferingTier(tray.get().getStoredItem()) : OfferingTier.MUNDANE;
            double modifier = occupied ? tier.getInstabilityModifier() : 0.0D;
            contributions.add(new RitualOfferingContribution(requirement,
                    tray.map(OfferingTrayBlockEntity::m_58899_).orElse(match.componentPosition(requirement.point())),
                    requirement.mode(), tier, occupied, modifier));
            switch (requirement.mode()) {
                case EXACT_REQUIRED -> exact += modifier;
                case CHOICE_REQUIRED -> choice += modifier;
                case OPTIONAL -> optional += modifier;
            }
        }

        double raw = exact + choice + optional;
        // Only the total is clamped; the three mode subtotals stay raw. For example, a raw total
        // of 42 becomes 30, and -35 becomes -30.
        double clamped = Math.max(-MAX_OFFERING_SUBTOTAL, Math.min(MAX_OFFERING_SUBTOTAL, raw));
        return new RitualOfferingInstability(List.copyOf(contributions), exact, choice, optional, raw, clamped);
    }
}
