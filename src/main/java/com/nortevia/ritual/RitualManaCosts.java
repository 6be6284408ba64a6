/*
 * Holds a fixed table of mana costs keyed by ritual id and derives a power tier and a readable
 * summary from it. The table is filled once in a static initializer through cost, which clamps
 * negative values to zero. Unknown, null or blank ids cost 0 and fall to the NONE tier.
 */
package com.nortevia.ritual;

import java.util.LinkedHashMap;
import java.util.Map;

public final class RitualManaCosts {
    /**
     * Insertion order is kept; registering the same id twice would overwrite its earlier cost.
     */
    private static final Map<String, Integer> REQUIRED_MANA = new LinkedHashMap<>();

    static {
        cost("light", 100);
        cost("flowering", 125);
        cost("fog", 150);
        cost("cave_whisper", 150);

        cost("purification", 175);
        cost("coal_mining", 200);
        cost("memory_of_death", 200);
        cost("rain", 250);
        cost("daylight", 250);
        cost("fire_expansion", 300);
        cost("mirror_exchange", 300);
        cost("teleport", 300);
        cost("teleport_coordinate", 300);
        cost("zone_provocation", 300);
        cost("iron_mining", 350);
        cost("deforesting", 400);
        cost("bone_dome", 400);
        cost("teleport_to_player", 400);
        cost("curse", 450);
        cost("teleport_summon", 450);
        cost("player_summoning", 450);
        cost("dehydration", 500);

        cost("lightning_punishment", 550);
        cost("degrass", 600);
        cost("raise_dead", 650);
        cost("green_plains", 700);
        cost("diamond_mining", 700);
        cost("doubled", 750);
        cost("harvest", 750);
        cost("familiar_revival", 800);
        cost("familiar_binding", 900);
        cost("teleport_land", 800);
        cost("land_teleport", 800);
        cost("foresting", 850);
        cost("defense_dome", 900);
        cost("defense_core", 900);
        cost("soul_link", 900);
        cost("zone_beacon", 900);

        cost("soul_mill", 1000);
        cost("teleport_resurrection", 1000);
        cost("zone_claim", 1100);
        cost("meteor", 1400);
        cost("rotting_growth", 1500);
        cost("exorcism", 2000);
    }

    private RitualManaCosts() {
    }

    public static int requiredMana(String ritualId) {
        // Blank ids are treated like null and cost nothing, without a map lookup.
        if (ritualId == null || ritualId.isBlank()) {
            return 0;
        }
        return REQUIRED_MANA.getOrDefault(ritualId, 0);
    }

    /**
     * Thresholds are inclusive: "light" at 100 is LOW, "teleport" at 300 is MEDIUM,
     * "lightning_punishment" at 550 is HIGH and "soul_mill" at 1000 is EXTREME.
     */
    public static RitualPowerTier powerTier(String ritualId) {
        int mana = requiredMana(ritualId);
        if (mana >= 1_000) {
            return RitualPowerTier.EXTREME;
        }
        if (mana >= 550) {
            return RitualPowerTier.HIGH;
        }
        if (mana >= 250) {
            return RitualPowerTier.MEDIUM;
        }
        if (mana > 0) {
            return RitualPowerTier.LOW;
        }
        return RitualPowerTier.NONE;
    }

    public static String costSummary(String ritualId) {
        int mana = requiredMana(ritualId);
        // An unknown id gives "<id>: no ritual mana cost", and a null id prints as "null".
        if (mana <= 0) {
            return ritualId + ": no ritual mana cost";
        }
        return ritualId + ": requiredMana=" + mana + ", powerTier=" + powerTier(ritualId);
    }

    private static void cost(String ritualId, int requiredMana) {
        REQUIRED_MANA.put(ritualId, Math.max(0, requiredMana));
    }
}
