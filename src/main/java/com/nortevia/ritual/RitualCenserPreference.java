/*
 * Pairs a potioncraft herb with whether its smoke stabilizes or destabilizes; the two factories
 * each fix one influence value.
 */
package com.nortevia.ritual;

import com.nortevia.potioncraft.PotioncraftingManager;

public record RitualCenserPreference(
        PotioncraftingManager.Herb herb,
        RitualCenserInfluence influence
) {
    public static RitualCenserPreference stabilizing(PotioncraftingManager.Herb herb) {
        return new RitualCenserPreference(herb, RitualCenserInfluence.STABILIZE);
    }

    public static RitualCenserPreference destabilizing(PotioncraftingManager.Herb herb) {
        return new RitualCenserPreference(herb, RitualCenserInfluence.DESTABILIZE);
    }
}
