/*
 * Lists five preservation grades, each with a lookup id, a plain display name and a range of
 * seconds. rollDurationTicks draws a length within the tier's range and converts it to game ticks.
 * byId and optionalById map a stored id back to a tier: byId falls back to FRAGMENTED, while
 * optionalById reports no match as empty.
 */
package com.nortevia.necromancy;

import java.util.Locale;
import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.util.RandomSource;
import net.minecraft.util.StringRepresentable;

public enum NecromancyPreservationTier implements StringRepresentable {
    /**
     * Bounds are in seconds and inclusive. The ranges leave gaps between tiers: 1200 ends
     * FRAGMENTED and 1260 starts WEATHERED.
     */
    FRAGMENTED("fragmented", "Fragmented", 2 * 60, 20 * 60),
    WEATHERED("weathered", "Weathered", 21 * 60, 50 * 60),
    PRESERVED("preserved", "Preserved", 51 * 60, 100 * 60),
    INTACT("intact", "Intact", 101 * 60, 200 * 60),
    PRISTINE("pristine", "Pristine", 201 * 60, 400 * 60);

    private final String id;
    private final String displayName;
    private final int minSeconds;
    private final int maxSeconds;

    NecromancyPreservationTier(String id, String displayName, int minSeconds, int maxSeconds) {
        this.id = id;
        this.displayName = displayName;
        this.minSeconds = minSeconds;
        this.maxSeconds = maxSeconds;
    }

    @Override
    public String m_7912_() {
        return this.id;
    }

    public String displayName() {
        return this.displayName;
    }

    public Component displayNameComponent() {
        return Component.m_237115_("necromancy.imode.preservation." + this.id);
    }

    /**
     * Example for FRAGMENTED: the bound is 1200 - 120 + 1 = 1081, so seconds run from 120 to 1200
     * and ticks from 2400 to 24000. PRISTINE tops out at 480000 ticks, well within int range.
     */
    public int rollDurationTicks(RandomSource random) {
        int seconds = this.minSeconds + random.m_188503_(this.maxSeconds - this.minSeconds + 1);
        return seconds * 20;
    }

    /**
     * Any unknown or null id falls back to FRAGMENTED, the lowest tier.
     */
    public static NecromancyPreservationTier byId(String id) {
        return optionalById(id).orElse(FRAGMENTED);
    }

    public static Optional<NecromancyPreservationTier> optionalById(String id) {
        // The input is lowercased with Locale.ROOT so that a mixed-case id still matches the
        // lowercase constants; null matches no tier.
        String safe = id == null ? "" : id.toLowerCase(Locale.ROOT);
        for (NecromancyPreservationTier tier : values()) {
            if (tier.id.equals(safe)) {
                return Optional.of(tier);
            }
        }
        return Optional.empty();
    }
}
