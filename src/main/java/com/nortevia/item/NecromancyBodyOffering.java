/*
 * Lets necromancy code treat two kinds of offering the same way. Each query checks for a
 * ConstructItem first and answers from the construct's body type and core tier. Any other stack is
 * passed to AncientRemainsItem. Validity accepts either kind.
 */
package com.nortevia.item;

import com.nortevia.necromancy.NecromancyBodyType;
import com.nortevia.necromancy.NecromancyPreservationTier;

import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;

public final class NecromancyBodyOffering {
    private NecromancyBodyOffering() {
    }

    public static boolean isValid(final ItemStack offering) {
        // The remains check runs first, so any stack it accepts is valid whatever its item.
        return AncientRemainsItem.isValid(offering) || offering.m_41720_() instanceof ConstructItem;
    }

    public static NecromancyBodyType bodyType(final ItemStack offering) {
        if (offering.m_41720_() instanceof ConstructItem construct) {
            return construct.bodyType();
        }
        return AncientRemainsItem.bodyType(offering);
    }

    public static NecromancyPreservationTier tier(final ItemStack offering) {
        if (offering.m_41720_() instanceof ConstructItem construct) {
            return construct.coreTier().preservationTier();
        }
        return AncientRemainsItem.tier(offering);
    }

    /**
     * A construct rolls a new duration from its tier on each call. Remains return their stored
     * duration and do not use the random source.
     */
    public static int durationTicks(final ItemStack offering, final RandomSource random) {
        if (offering.m_41720_() instanceof ConstructItem construct) {
            return construct.coreTier().preservationTier().rollDurationTicks(random);
        }
        return AncientRemainsItem.originalDurationTicks(offering);
    }
}
