/*
 * Builds its catalog once, at class load, with one icon choice per built-in spell definition,
 * keyed by "imode:spell_scroll/" plus the spell id. Lookups fall back to the energy bolt:
 * repairIconId for ids, modelData for the scroll model number and previewStack for a display
 * scroll, so persisted icon ids that no longer match still render.
 */
package com.nortevia.spell.unified;

import com.nortevia.item.SpellScrollItem;
import com.nortevia.registry.ModItems;
import com.nortevia.spell.SpellDefinition;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/**
 * Shared icon catalog for every spell presentation.
 * A stable icon id maps to both the scroll model-data id and a preview-compatible spell.
 */
public final class SpellIconRegistry {
    public record IconChoice(String id, String displayName, int modelData, SpellDefinition previewSpell) {}

    /**
     * Entries follow the order of SpellDefinition.values(). Should two definitions produce the
     * same icon id, the later one wins here, while CHOICES keeps both.
     */
    private static final Map<String, IconChoice> BY_ID = new LinkedHashMap<>();
    private static final List<IconChoice> CHOICES;

    static {
        ArrayList<IconChoice> choices = new ArrayList<>();
        for (SpellDefinition definition : SpellDefinition.values()) {
            IconChoice choice = new IconChoice(iconId(definition),
                definition.displayName(),
                definition.scrollModelData(),
                definition);
            choices.add(choice);
            BY_ID.put(choice.id(), choice);
        }
        // The exposed list is immutable, so callers cannot change the catalog.
        CHOICES = List.copyOf(choices);
    }

    private SpellIconRegistry() {}

    public static List<IconChoice> choices() { return CHOICES; }

    public static String iconId(SpellDefinition definition) {
        return new ResourceLocation("imode", "spell_scroll/" + definition.id()).toString();
    }

    public static String defaultIconId() {
        return iconId(SpellDefinition.ENERGY_BOLT);
    }

    /**
     * Null and unknown ids both become the default icon id.
     */
    public static String repairIconId(String persistedIconId) {
        return persistedIconId != null && BY_ID.containsKey(persistedIconId)
            ? persistedIconId
            : defaultIconId();
    }

    public static Optional<IconChoice> find(String iconId) {
        return Optional.ofNullable(BY_ID.get(iconId));
    }

    public static int modelData(String iconId) {
        return find(iconId)
            .map(IconChoice::modelData)
            .orElse(SpellDefinition.ENERGY_BOLT.scrollModelData());
    }

    public static ItemStack previewStack(String iconId) {
        // Repairing first means unknown ids preview as the energy bolt scroll.
        SpellDefinition spell = find(repairIconId(iconId))
            .map(IconChoice::previewSpell)
            .orElse(SpellDefinition.ENERGY_BOLT);
        return SpellScrollItem.create(ModItems.SPELL_SCROLL.get(), spell);
    }
}
