/*
 * Holds two fixed lookup tables that are built once at class load. One gives each herb's ritual
 * affinities and the other gives each ritual id's affinities. Every herb is graded against a
 * ritual by how many affinities the two share. matchCount intersects the two sets,
 * RitualAffinityTier.fromMatches turns the count into a tier, and tiersForRitual does this for
 * each Herb constant. The pro, weak and con lists and the text summaries are all filtered views of
 * that per-ritual map. Only the static initializer writes the tables; every public method just
 * reads them.
 */
package com.nortevia.ritual;

import com.nortevia.potioncraft.PotioncraftingManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class RitualAffinityData {
    /**
     * Filled by herb(...) in the static block. A Herb constant with no entry here gets an empty
     * set, matches nothing, and so is graded T0 (con) for every ritual.
     */
    private static final Map<PotioncraftingManager.Herb, Set<RitualAffinity>> HERB_AFFINITIES =
            new EnumMap<>(PotioncraftingManager.Herb.class);

    /**
     * LinkedHashMap keeps registration order, which is the order ritualIds() returns. Registering
     * the same id twice would replace the earlier affinities.
     */
    private static final Map<String, Set<RitualAffinity>> RITUAL_AFFINITIES = new LinkedHashMap<>();

    static {
        // These calls need both maps above to exist already. Static initializers run top to
        // bottom, so moving this block above the field declarations would throw a
        // NullPointerException.
        herb(PotioncraftingManager.Herb.NIGHTSHADE, RitualAffinity.DARK, RitualAffinity.HARM, RitualAffinity.CORRUPTION);
        herb(PotioncraftingManager.Herb.MANDRAKE, RitualAffinity.LIFE, RitualAffinity.MATERIAL, RitualAffinity.SACRIFICE);
        herb(PotioncraftingManager.Herb.MUGWORT, RitualAffinity.SPIRIT, RitualAffinity.ORDER, RitualAffinity.PURIFICATION);
        herb(PotioncraftingManager.Herb.SILVER_SAGE, RitualAffinity.LIGHT, RitualAffinity.PURIFICATION, RitualAffinity.PROTECTION);
        herb(PotioncraftingManager.Herb.BLOOD_NETTLE, RitualAffinity.HARM, RitualAffinity.SACRIFICE, RitualAffinity.NATURE);
        herb(PotioncraftingManager.Herb.WOLFSBANE, RitualAffinity.PROTECTION, RitualAffinity.HARM, RitualAffinity.NATURE);
        herb(PotioncraftingManager.Herb.MOONFLOWER, RitualAffinity.LIGHT, RitualAffinity.SPIRIT, RitualAffinity.GIVING);
        herb(PotioncraftingManager.Herb.YARROW, RitualAffinity.LIFE, RitualAffinity.GIVING, RitualAffinity.NATURE);
        herb(PotioncraftingManager.Herb.VERVAIN, RitualAffinity.ORDER, RitualAffinity.PROTECTION, RitualAffinity.PURIFICATION);

        // Several rituals share the same set: foresting, flowering, green_plains and rain all get
        // LIFE, GIVING and NATURE. They therefore grade every herb identically.
        ritual("fire_expansion", RitualAffinity.DESTRUCTION, RitualAffinity.CHAOS, RitualAffinity.MATERIAL);
        ritual("foresting", RitualAffinity.LIFE, RitualAffinity.GIVING, RitualAffinity.NATURE);
        ritual("deforesting", RitualAffinity.DESTRUCTION, RitualAffinity.TAKING, RitualAffinity.NATURE);
        ritual("flowering", RitualAffinity.LIFE, RitualAffinity.GIVING, RitualAffinity.NATURE);
        ritual("green_plains", RitualAffinity.LIFE, RitualAffinity.GIVING, RitualAffinity.NATURE);
        ritual("harvest", RitualAffinity.LIFE, RitualAffinity.TAKING, RitualAffinity.NATURE);
        ritual("degrass", RitualAffinity.TAKING, RitualAffinity.DESTRUCTION, RitualAffinity.NATURE);

        ritual("light", RitualAffinity.LIGHT, RitualAffinity.PROTECTION, RitualAffinity.ORDER);
        ritual("daylight", RitualAffinity.LIGHT, RitualAffinity.ORDER, RitualAffinity.PURIFICATION);
        ritual("purification", RitualAffinity.LIGHT, RitualAffinity.PURIFICATION, RitualAffinity.PROTECTION);

        ritual("exorcism", RitualAffinity.DEATH, RitualAffinity.SPIRIT, RitualAffinity.PURIFICATION);
        ritual("soul_link", RitualAffinity.LIFE, RitualAffinity.SPIRIT, RitualAffinity.ORDER);
        ritual("defense_dome", RitualAffinity.PROTECTION, RitualAffinity.ORDER, RitualAffinity.MATERIAL);
        ritual("defense_core", RitualAffinity.PROTECTION, RitualAffinity.ORDER, RitualAffinity.MATERIAL);
        ritual("bone_dome", RitualAffinity.PROTECTION, RitualAffinity.DEATH, RitualAffinity.MATERIAL);

        ritual("rain", RitualAffinity.GIVING, RitualAffinity.LIFE, RitualAffinity.NATURE);
        ritual("dehydration", RitualAffinity.TAKING, RitualAffinity.DESTRUCTION, RitualAffinity.NATURE);
        ritual("fog", RitualAffinity.DARK, RitualAffinity.PROTECTION, RitualAffinity.NATURE);
        ritual("lightning_punishment", RitualAffinity.HARM, RitualAffinity.DESTRUCTION, RitualAffinity.CHAOS);

        ritual("coal_mining", RitualAffinity.TAKING, RitualAffinity.MATERIAL, RitualAffinity.ORDER);
        ritual("iron_mining", RitualAffinity.TAKING, RitualAffinity.MATERIAL, RitualAffinity.ORDER);
        ritual("diamond_mining", RitualAffinity.TAKING, RitualAffinity.MATERIAL, RitualAffinity.ORDER);
        ritual("meteor", RitualAffinity.DESTRUCTION, RitualAffinity.CHAOS, RitualAffinity.MATERIAL);
        ritual("mirror_exchange", RitualAffinity.GIVING, RitualAffinity.TAKING, RitualAffinity.MATERIAL);
        ritual("cave_whisper", RitualAffinity.SPIRIT, RitualAffinity.ORDER, RitualAffinity.TAKING);
        ritual("memory_of_death", RitualAffinity.DEATH, RitualAffinity.SPIRIT, RitualAffinity.TAKING);
        ritual("doubled", RitualAffinity.LIFE, RitualAffinity.GIVING, RitualAffinity.CHAOS);

        ritual("rotting_growth", RitualAffinity.DEATH, RitualAffinity.CORRUPTION, RitualAffinity.NATURE);
        ritual("soul_mill", RitualAffinity.SACRIFICE, RitualAffinity.DEATH, RitualAffinity.SPIRIT);
        ritual("curse", RitualAffinity.DARK, RitualAffinity.HARM, RitualAffinity.CORRUPTION);

        ritual("zone_claim", RitualAffinity.ORDER, RitualAffinity.PROTECTION, RitualAffinity.MATERIAL);
        ritual("zone_beacon", RitualAffinity.LIGHT, RitualAffinity.ORDER, RitualAffinity.PROTECTION);
        ritual("zone_provocation", RitualAffinity.DARK, RitualAffinity.HARM, RitualAffinity.CHAOS);

        ritual("teleport", RitualAffinity.SPIRIT, RitualAffinity.CHAOS, RitualAffinity.MATERIAL);
        ritual("land_teleport", RitualAffinity.SPIRIT, RitualAffinity.CHAOS, RitualAffinity.MATERIAL);
        ritual("player_summoning", RitualAffinity.SPIRIT, RitualAffinity.CHAOS, RitualAffinity.MATERIAL);
    }

    private RitualAffinityData() {
    }

    public static Set<RitualAffinity> herbAffinities(PotioncraftingManager.Herb herb) {
        // An unknown herb yields an empty immutable set instead of null, so callers can iterate or
        // call contains without a null check.
        return HERB_AFFINITIES.getOrDefault(herb, Set.of());
    }

    public static Set<RitualAffinity> ritualAffinities(String ritualId) {
        // The same fallback applies to ritual ids, so an unknown id behaves like a ritual that
        // shares nothing with any herb.
        return RITUAL_AFFINITIES.getOrDefault(ritualId, Set.of());
    }

    public static boolean hasRitual(String ritualId) {
        return RITUAL_AFFINITIES.containsKey(ritualId);
    }

    public static List<String> ritualIds() {
        // Returns an unmodifiable snapshot in registration order, e.g. fire_expansion first and
        // player_summoning last.
        return List.copyOf(RITUAL_AFFINITIES.keySet());
    }

    /**
     * Prints the affinity set's own bracketed, comma-separated toString after the id. An unknown
     * id, or an empty set, gives the no-data text instead.
     */
    public static String affinitySummary(String ritualId) {
        Set<RitualAffinity> affinities = ritualAffinities(ritualId);
        if (affinities.isEmpty()) {
            return ritualId + ": no affinity data";
        }
        return ritualId + ": " + affinities;
    }

    public static String tierSummary(String ritualId) {
        // Checked first because an unknown id would otherwise grade every herb T0 and list all of
        // them under con.
        if (!hasRitual(ritualId)) {
            return ritualId + ": no affinity data";
        }
        return "pro=" + herbLabels(proHerbs(ritualId)) +
                " | weak=" + herbLabels(weakNeutralHerbs(ritualId)) +
                " | con=" + herbLabels(conHerbs(ritualId));
    }

    /**
     * Counts the herb's affinities that also appear in the ritual's set, which gives 0 to 3 with
     * three-element sets. Example: foresting {LIFE, GIVING, NATURE} against YARROW {LIFE, GIVING,
     * NATURE} gives 3, against MANDRAKE {LIFE, MATERIAL, SACRIFICE} gives 1, and against
     * NIGHTSHADE gives 0.
     */
    public static int matchCount(String ritualId, PotioncraftingManager.Herb herb) {
        Set<RitualAffinity> ritual = ritualAffinities(ritualId);
        Set<RitualAffinity> herbSet = herbAffinities(herb);

        int matches = 0;
        for (RitualAffinity affinity : herbSet) {
            if (ritual.contains(affinity)) {
                matches++;
            }
        }

        return matches;
    }

    public static RitualAffinityTier tier(String ritualId, PotioncraftingManager.Herb herb) {
        // Continuing the matchCount example: 3 gives T5, 1 gives T2 and 0 gives T0.
        return RitualAffinityTier.fromMatches(matchCount(ritualId, herb));
    }

    /**
     * Covers every Herb constant, because it iterates Herb.values(). The EnumMap keeps entries in
     * declaration order, which is the order the pro, weak and con lists come out in. The map is
     * recomputed on every call; nothing is cached.
     */
    public static Map<PotioncraftingManager.Herb, RitualAffinityTier> tiersForRitual(String ritualId) {
        Map<PotioncraftingManager.Herb, RitualAffinityTier> result = new EnumMap<>(PotioncraftingManager.Herb.class);
        for (PotioncraftingManager.Herb herb : PotioncraftingManager.Herb.values()) {
            result.put(herb, tier(ritualId, herb));
        }
        return result;
    }

    /**
     * Pro means T4 or T5, i.e. two or three shared affinities. Weak-neutral is only T2 and con is
     * only T0, so each herb lands in exactly one of the three lists.
     */
    public static List<PotioncraftingManager.Herb> proHerbs(String ritualId) {
        return herbsByTier(ritualId, true, false, false);
    }

    public static List<PotioncraftingManager.Herb> weakNeutralHerbs(String ritualId) {
        return herbsByTier(ritualId, false, true, false);
    }

    public static List<PotioncraftingManager.Herb> conHerbs(String ritualId) {
        return herbsByTier(ritualId, false, false, true);
    }

    /**
     * Each flag enables one tier test, and a herb is kept if any enabled test passes. The three
     * public callers each pass exactly one true flag. Stream.toList returns an unmodifiable list.
     */
    private static List<PotioncraftingManager.Herb> herbsByTier(
            String ritualId,
            boolean pro,
            boolean weakNeutral,
            boolean con
    ) {
        return tiersForRitual(ritualId).entrySet().stream()
                .filter(entry -> (pro && entry.getValue().isPro())
                        || (weakNeutral && entry.getValue().isWeakNeutral())
                        || (con && entry.getValue().isCon()))
                .map(Map.Entry::getKey)
                .toList();
    }

    /**
     * Uses each herb's label() rather than its enum name, joined with ", ". An empty list prints
     * "none", so each section of tierSummary always shows text.
     */
    private static String herbLabels(List<PotioncraftingManager.Herb> herbs) {
        if (herbs.isEmpty()) {
            return "none";
        }

        List<String> labels = new ArrayList<>();
        for (PotioncraftingManager.Herb herb : herbs) {
            labels.add(herb.label());
        }
        return String.join(", ", labels);
    }

    /**
     * Unlike tierSummary, this lists every herb with its tier name, as "label=T4". The strings are
     * sorted alphabetically, which orders them by label rather than by enum declaration order.
     */
    public static String detailedTierSummary(String ritualId) {
        if (!hasRitual(ritualId)) {
            return ritualId + ": no affinity data";
        }

        Map<PotioncraftingManager.Herb, RitualAffinityTier> tiers = tiersForRitual(ritualId);
        List<String> parts = new ArrayList<>();
        for (Map.Entry<PotioncraftingManager.Herb, RitualAffinityTier> entry : tiers.entrySet()) {
            parts.add(entry.getKey().label() + "=" + entry.getValue().name());
        }

        Collections.sort(parts);
        return String.join(", ", parts);
    }

    /**
     * EnumSet.of drops repeats. Passing the same affinity twice would leave fewer than three
     * entries and lower the highest possible match count.
     */
    private static void herb(PotioncraftingManager.Herb herb, RitualAffinity first, RitualAffinity second, RitualAffinity third) {
        HERB_AFFINITIES.put(herb, EnumSet.of(first, second, third));
    }

    /**
     * put replaces any earlier set stored for the same ritual id.
     */
    private static void ritual(String ritualId, RitualAffinity first, RitualAffinity second, RitualAffinity third) {
        RITUAL_AFFINITIES.put(ritualId, EnumSet.of(first, second, third));
    }
}
