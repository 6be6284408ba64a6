/*
 * Keeps custom spell definitions in the overworld's saved-data storage under one fixed name, keyed
 * by spell id. get fetches the stored instance or creates an empty one, and load rebuilds it from
 * a compound tag, keeping only structurally valid custom definitions. Saving writes them back as a
 * list. registerIfAbsent keeps the first definition seen for an id, while putAuthoritative
 * overwrites it; both flag the data for saving only when they store something.
 */
package com.nortevia.spell.unified;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

public final class CustomSpellSavedData extends SavedData {
    private static final String DATA_NAME = "imode_custom_spells";
    private static final String SPELLS     = "Spells";

    /**
     * Insertion order is kept so the saved list comes out in registration order.
     */
    private final Map<String, UnifiedSpellDefinition> definitions = new LinkedHashMap<>();

    public static CustomSpellSavedData get(MinecraftServer server) {
        ServerLevel overworld = server.m_129880_(Level.f_46428_);
        if (overworld == null) throw new IllegalStateException("Cannot access Overworld SavedData for custom spells");
        return overworld.m_8895_().m_164861_(
                CustomSpellSavedData::load, CustomSpellSavedData::new, DATA_NAME);
    }

    /**
     * Entries that fail to load, are not custom or are not structurally valid are dropped. When
     * two entries share an id, putIfAbsent keeps the one that comes first in the list.
     */
    public static CustomSpellSavedData load(CompoundTag tag) {
        CustomSpellSavedData data = new CustomSpellSavedData();
        // 10 = compound tag type
        ListTag list = tag.m_128437_(SPELLS, 10);
        for (Tag raw : list) {
            // List entries that are not compounds are skipped.
            if (raw instanceof CompoundTag t) {
                UnifiedSpellDefinition.load(t)
                        .filter(UnifiedSpellDefinition::isStructurallyValid)
                        .filter(UnifiedSpellDefinition::isCustom)
                        .ifPresent(def -> data.definitions.putIfAbsent(def.id(), def));
            }
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        // An empty map still writes an empty list under the key.
        for (UnifiedSpellDefinition s : definitions.values()) list.add(s.save());
        tag.m_128365_(SPELLS, list);
        return tag;
    }

    /**
     * An unknown id gives an empty Optional.
     */
    public Optional<UnifiedSpellDefinition> find(String id) {
        return Optional.ofNullable(definitions.get(id));
    }

    /**
     * Registers only if absent. The first authoritative definition for an id wins; later divergent
     * copies never replace it.
     */
    public Optional<UnifiedSpellDefinition> registerIfAbsent(UnifiedSpellDefinition candidate) {
        // Null, non-custom or invalid candidates are refused without touching the stored data.
        if (candidate == null || !candidate.isCustom() || !candidate.isStructurallyValid()) {
            return Optional.empty();
        }
        UnifiedSpellDefinition existing = definitions.get(candidate.id());
        // The stored definition is returned unchanged and the data is not flagged, so callers can
        // use the result as the winning copy.
        if (existing != null) return Optional.of(existing);
        definitions.put(candidate.id(), candidate);
        m_77762_();
        return Optional.of(candidate);
    }

    /**
     * Stores the definition as the authority for its id, replacing any existing one.
     */
    public boolean putAuthoritative(UnifiedSpellDefinition replacement) {
        // Rejection follows the same rules as registerIfAbsent, reported as false instead of
        // empty.
        if (replacement == null || !replacement.isCustom() || !replacement.isStructurallyValid()) {
            return false;
        }
        definitions.put(replacement.id(), replacement);
        m_77762_();
        return true;
    }
}
