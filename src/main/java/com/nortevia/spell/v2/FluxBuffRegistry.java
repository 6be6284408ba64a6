/*
 * Builds the list of beneficial effects a Buff may pick and answers questions about a single
 * effect from its id string. Lookups parse the id into a ResourceLocation and query the Forge
 * mob-effect registry. Ids missing from the registry can still be recognised through the fixed
 * iMode set, which then supplies the strength rule and the display name. needsStrength feeds
 * maxStrength, which feeds clampStrength, so the strength bound depends on both the registry and
 * the fixed lists.
 */
package com.nortevia.spell.v2;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraftforge.registries.ForgeRegistries;

/** Catalog of Buff effects, including vanilla and iMode effects. */
public final class FluxBuffRegistry {
    /**
     * Paths under the "imode" namespace. They are turned into full ids in IMODE_BUFF_IDS and added
     * to the selectable list even when the registry lacks them.
     */
    private static final List<String> IMODE_BUFF_PATHS = List.of(
            "max_health", "move_speed", "ritual_range", "altar_range", "ritual_power",
            "slowness_immunity", "web_immunity");
    /**
     * Registered effects in the "imode" namespace with these paths are hidden from selectableIds.
     * The same paths in other namespaces are unaffected.
     */
    private static final Set<String> REMOVED_IMODE_BUFF_PATHS = Set.of(
            "water_breathing", "strength", "night_vision", "mana", "fire_resistance", "defense");
    /**
     * Effects that are never offered a strength. Entries are compared with the lower-cased id, so
     * they must be written in lower case.
     */
    private static final Set<String> NO_AMPLIFIER_EFFECT_IDS = Set.of(
            "minecraft:night_vision", "minecraft:invisibility", "minecraft:fire_resistance",
            "minecraft:water_breathing", "minecraft:glowing", "minecraft:slow_falling",
            "minecraft:conduit_power", "minecraft:dolphins_grace");

    /**
     * Set.copyOf gives an immutable set whose iteration order is unspecified, so selectableIds
     * sorts after adding these ids.
     */
    private static final Set<String> IMODE_BUFF_IDS = Set.copyOf(IMODE_BUFF_PATHS
            .stream().map(path -> "imode:" + path)
            .collect(LinkedHashSet::new, Set::add, Set::addAll));

    private FluxBuffRegistry() {}

    /**
     * Keeps every registered effect whose category is not HARMFUL, so neutral effects are included
     * as well. It then adds the iMode ids, and the LinkedHashSet drops any that are also
     * registered. The result is sorted by full string, so for example "imode:altar_range" comes
     * before "minecraft:absorption".
     */
    public static List<ResourceLocation> selectableIds() {
        Set<ResourceLocation> unique = new LinkedHashSet<>();
        for (ResourceLocation id : ForgeRegistries.MOB_EFFECTS.getKeys()) {
            MobEffect effect = ForgeRegistries.MOB_EFFECTS.getValue(id);
            boolean explicitlyRemoved = "imode".equals(id.m_135827_())
                    && REMOVED_IMODE_BUFF_PATHS.contains(id.m_135815_());
            if (!explicitlyRemoved && effect != null
                    && effect.m_19483_() != MobEffectCategory.HARMFUL) {
                unique.add(id);
            }
        }
        for (String id : IMODE_BUFF_IDS) {
            ResourceLocation key = ResourceLocation.m_135820_(id);
            if (key != null) unique.add(key);
        }
        ArrayList<ResourceLocation> ids = new ArrayList<>(unique);
        ids.sort(Comparator.comparing(ResourceLocation::toString));
        return List.copyOf(ids);
    }

    public static MobEffect effect(String id) {
        if (id == null || id.isBlank()) return null;
        ResourceLocation key = ResourceLocation.m_135820_(id);
        return key == null ? null : ForgeRegistries.MOB_EFFECTS.getValue(key);
    }

    public static boolean isIModeBuff(String id) {
        // The id is lower-cased before lookup, so "IMODE:Max_Health" also counts as an iMode buff.
        return id != null && IMODE_BUFF_IDS.contains(id.toLowerCase(Locale.ROOT));
    }

    public static String iModeBuffPath(String id) {
        if (!isIModeBuff(id)) return "";
        ResourceLocation key = ResourceLocation.m_135820_(id);
        return key == null ? "" : key.m_135815_();
    }

    public static boolean needsDuration(String id) {
        MobEffect effect = effect(id);
        // An id with no registered effect returns true, so an unregistered iMode buff always asks
        // for a duration.
        return effect == null || !effect.m_8093_();
    }

    /**
     * effect() returns null for a null id, so id is non-null inside this branch. Registered
     * effects need a strength unless they are listed in NO_AMPLIFIER_EFFECT_IDS. Unregistered ids
     * need one only for five iMode paths, so slowness_immunity and web_immunity return false.
     */
    public static boolean needsStrength(String id) {
        MobEffect effect = effect(id);
        if (effect != null) {
            return !NO_AMPLIFIER_EFFECT_IDS.contains(id.toLowerCase(Locale.ROOT));
        }
        String path = iModeBuffPath(id);
        return path.equals("max_health") || path.equals("move_speed")
                || path.equals("ritual_range") || path.equals("altar_range")
                || path.equals("ritual_power");
    }

    /**
     * Effects without a strength are capped at 1, resistance at 2, and every other effect at 3.
     */
    public static int maxStrength(String id) {
        if (!needsStrength(id)) return 1;
        String normalized = id == null ? "" : id.toLowerCase(Locale.ROOT);
        if ("minecraft:resistance".equals(normalized)) return 2;
        return 3;
    }

    /**
     * The lower bound is always 1. For example, resistance with 5 gives 2, night_vision with 3
     * gives 1, and any effect with 0 gives 1.
     */
    public static int clampStrength(String id, int value) {
        return Math.max(1, Math.min(maxStrength(id), value));
    }

    /**
     * Tries the registry name first, then an "iMode: " prefix, then the title-cased path of any id
     * that parses, and finally "Choose Buff". For example, an unregistered "imode:ritual_power"
     * gives "iMode: Ritual Power".
     */
    public static String displayName(String id) {
        MobEffect effect = effect(id);
        if (effect != null) return effect.m_19482_().getString();
        if (isIModeBuff(id)) return "iMode: " + titleCase(iModeBuffPath(id));
        ResourceLocation key = id == null || id.isBlank() ? null : ResourceLocation.m_135820_(id);
        return key == null ? "Choose Buff" : titleCase(key.m_135815_());
    }

    /**
     * Hyphens are treated as underscores, empty pieces are skipped, and only each word's first
     * letter is raised. For example, "night-vision" gives "Night Vision" and "a__b" gives "A B".
     */
    private static String titleCase(String path) {
        StringBuilder result = new StringBuilder();
        for (String word : path.replace('-', '_').split("_")) {
            if (word.isBlank()) continue;
            if (!result.isEmpty()) result.append(' ');
            result.append(Character.toUpperCase(word.charAt(0)));
            if (word.length() > 1) result.append(word.substring(1));
        }
        return result.toString();
    }
}
