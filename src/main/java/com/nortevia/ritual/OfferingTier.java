/*
 * Ranks offerings into six tiers, each with a display name, a chat color and an instability
 * modifier. The modifier falls by 5 per tier, from +15 for MUNDANE to -10 for LEGENDARY. byName
 * parses stored text back into a tier.
 */
package com.nortevia.ritual;

import java.util.Locale;
import java.util.Optional;

import net.minecraft.ChatFormatting;

public enum OfferingTier {
    MUNDANE("Mundane", 15, ChatFormatting.DARK_GRAY),
    COMMON("Common", 10, ChatFormatting.GRAY),
    UNCOMMON("Uncommon", 5, ChatFormatting.GREEN),
    RARE("Rare", 0, ChatFormatting.AQUA),
    EPIC("Epic", -5, ChatFormatting.LIGHT_PURPLE),
    LEGENDARY("Legendary", -10, ChatFormatting.GOLD);

    private final String displayName;
    private final int instabilityModifier;
    private final ChatFormatting color;

    OfferingTier(String displayName, int instabilityModifier, ChatFormatting color) {
        this.displayName = displayName;
        this.instabilityModifier = instabilityModifier;
        this.color = color;
    }

    public String getDisplayName() { return displayName; }
    public int getInstabilityModifier() { return instabilityModifier; }
    public ChatFormatting getColor() { return color; }

    /**
     * Matching trims the text and ignores case, but uses the constant name, not the display name:
     * " rare " gives RARE. Null, blank or unknown text gives an empty result.
     */
    public static Optional<OfferingTier> byName(String value) {
        if (value == null || value.isBlank()) return Optional.empty();
        String normalized = value.trim().toUpperCase(Locale.ROOT);
        for (OfferingTier tier : values()) {
            if (tier.name().equals(normalized)) return Optional.of(tier);
        }
        return Optional.empty();
    }
}
