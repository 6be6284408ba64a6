/*
 * Lists every registered harmful effect for the Debuff picker and answers questions about one
 * effect by parsing its id into a ResourceLocation and querying the Forge mob-effect registry.
 * There is no fixed fallback set here. An id the registry lacks has no strength, needs a duration,
 * and is shown by its title-cased path.
 */
package com.nortevia.spell.v2;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraftforge.registries.ForgeRegistries;

/** Catalog of harmful effects exposed by the Debuff Action. */
public final class FluxDebuffRegistry {
    /**
     * Entries are compared with the lower-cased id, so they must be written in lower case.
     */
    private static final Set<String> NO_AMPLIFIER_EFFECT_IDS = Set.of(
            "minecraft:nausea", "minecraft:blindness", "minecraft:darkness");

    private FluxDebuffRegistry() {}

    /**
     * Only effects in the HARMFUL category are kept. They are sorted by full id string, so ids
     * from the same namespace sit together, and returned as an immutable list.
     */
    public static List<ResourceLocation> selectableIds() {
        ArrayList<ResourceLocation> ids = new ArrayList<>();
        for (ResourceLocation id : ForgeRegistries.MOB_EFFECTS.getKeys()) {
            MobEffect effect = ForgeRegistries.MOB_EFFECTS.getValue(id);
            if (effect != null && effect.m_19483_() == MobEffectCategory.HARMFUL) ids.add(id);
        }
        ids.sort(Comparator.comparing(ResourceLocation::toString));
        return List.copyOf(ids);
    }

    public static MobEffect effect(String id) {
        if (id == null || id.isBlank()) return null;
        ResourceLocation key = ResourceLocation.m_135820_(id);
        return key == null ? null : ForgeRegistries.MOB_EFFECTS.getValue(key);
    }

    /**
     * Gives 3 for registered effects outside NO_AMPLIFIER_EFFECT_IDS and 1 for all others. So
     * clampStrength turns "minecraft:poison" with 7 into 3, and "minecraft:blindness" with any
     * value into 1.
     */
    public static int maxStrength(String id) {
        return needsStrength(id) ? 3 : 1;
    }

    public static int clampStrength(String id, int value) {
        return Math.max(1, Math.min(maxStrength(id), value));
    }

    /**
     * Tries the registry name first, then the title-cased path. Null, blank or unparsable ids give
     * "Choose Debuff". For example, an unregistered "mymod:deep_rot" gives "Deep Rot".
     */
    public static String displayName(String id) {
        MobEffect effect = effect(id);
        if (effect != null) return effect.m_19482_().getString();
        if (id == null || id.isBlank()) return "Choose Debuff";
        ResourceLocation key = ResourceLocation.m_135820_(id);
        return key == null ? "Choose Debuff" : titleCase(key.m_135815_());
    }

    /**
     * An id with no registered effect returns true, so a duration is still asked for.
     */
    public static boolean needsDuration(String id) {
        MobEffect e = effect(id);
        return e == null || !e.m_8093_();
    }

    /**
     * The && checks the registry before toLowerCase runs, so toLowerCase is reached only with a
     * non-null id. The list match is case-insensitive.
     */
    public static boolean needsStrength(String id) {
        return effect(id) != null
                && !NO_AMPLIFIER_EFFECT_IDS.contains(id.toLowerCase(Locale.ROOT));
    }

    private static String titleCase(String path) {
        StringBuilder out = new StringBuilder();
        for (String word : path.replace('-', '_').split("_")) {
            if (word.isBlank()) continue;
            if (!out.isEmpty()) out.append(' ');
            out.append(Character.toUpperCase(word.charAt(0)));
            if (word.length() > 1) out.append(word.substring(1));
        }
        return out.toString();
    }
}
