/*
 * Ranks relics in five tiers, each with a display name, a ritual power from 3 up to 20 and a chat
 * color. byName turns free text back into a tier.
 */
package com.nortevia.ritual;

import java.util.Locale;
import java.util.Optional;

import net.minecraft.ChatFormatting;

public enum RelicTier {
    COMMON("Common", 3, ChatFormatting.GRAY),
    UNCOMMON("Uncommon", 6, ChatFormatting.GREEN),
    RARE("Rare", 10, ChatFormatting.AQUA),
    EPIC("Epic", 15, ChatFormatting.LIGHT_PURPLE),
    LEGENDARY("Legendary", 20, ChatFormatting.GOLD);

    private final String displayName;
    private final int ritualPower;
    private final ChatFormatting color;

    RelicTier(String displayName, int ritualPower, ChatFormatting color) {
        this.displayName = displayName;
        this.ritualPower = ritualPower;
        this.color = color;
    }

    public String getDisplayName() {
        return displayName;
    }

    public int getRitualPower() {
        return ritualPower;
    }

    public ChatFormatting getColor() {
        return color;
    }

    /**
     * Matches enum constant names, not display names: " rare " is trimmed and uppercased to "RARE"
     * and yields RARE, while null, blank or unknown text yields empty.
     */
    public static Optional<RelicTier> byName(String value) {
        if (value == null || value.isBlank()) {
            return Optional.empty();
        }
        String normalized = value.trim().toUpperCase(Locale.ROOT);
        for (RelicTier tier : values()) {
            if (tier.name().equals(normalized)) {
                return Optional.of(tier);
            }
        }
        return Optional.empty();
    }
}
