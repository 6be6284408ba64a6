/*
 * Five fixed tiers, each pairing a numeric level from 1 to 5 with a display label, a chat color
 * and a NecromancyPreservationTier; the constants are declared in level order.
 */
package com.nortevia.item;

import com.nortevia.necromancy.NecromancyPreservationTier;

import net.minecraft.ChatFormatting;

public enum OssuaryCoreTier {
    /**
     * Levels rise with the preservation tier, from FRAGMENTED at level 1 to PRISTINE at level 5;
     * TIER_1 is labeled Base rather than with a numeral.
     */
    TIER_1(1, "Base", ChatFormatting.GRAY, NecromancyPreservationTier.FRAGMENTED),
    TIER_2(2, "Tier II", ChatFormatting.GREEN, NecromancyPreservationTier.WEATHERED),
    TIER_3(3, "Tier III", ChatFormatting.AQUA, NecromancyPreservationTier.PRESERVED),
    TIER_4(4, "Tier IV", ChatFormatting.LIGHT_PURPLE, NecromancyPreservationTier.INTACT),
    TIER_5(5, "Tier V", ChatFormatting.GOLD, NecromancyPreservationTier.PRISTINE);

    /**
     * Starts at 1, so it is always one above the constant's ordinal.
     */
    private final int level;
    private final String displayName;
    private final ChatFormatting color;
    private final NecromancyPreservationTier preservationTier;

    OssuaryCoreTier(int level, String displayName, ChatFormatting color, NecromancyPreservationTier preservationTier) {
        this.level = level;
        this.displayName = displayName;
        this.color = color;
        this.preservationTier = preservationTier;
    }

    public int level() {
        return this.level;
    }

    public String displayName() {
        return this.displayName;
    }

    public ChatFormatting color() {
        return this.color;
    }

    public NecromancyPreservationTier preservationTier() {
        return this.preservationTier;
    }
}
