/*
 * Resolves spell ids to definitions. Built-ins are created once from SpellDefinition.values() when
 * the class loads, and custom spells are looked up in per-server saved data. Every lookup first
 * passes the id through normalizeId, which maps old built-in ids onto their prefixed form, so
 * callers may use either. Lookups try built-ins first, then the server's custom spells, then, in
 * the grimoire overload, references stored on the item.
 */
package com.nortevia.spell.unified;

import com.nortevia.spell.GrimoireSpellData;
import com.nortevia.spell.SpellDefinition;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public final class UnifiedSpellRegistry {
    /**
     * Insertion order follows SpellDefinition.values(), and builtIns() preserves it.
     */
    private static final Map<String, UnifiedSpellDefinition> BUILT_INS = new LinkedHashMap<>();
    /**
     * Maps each built-in's own id to its canonical prefixed id.
     */
    private static final Map<String, String> LEGACY_ALIASES = new LinkedHashMap<>();

    static {
        for (SpellDefinition spell : SpellDefinition.values()) {
            UnifiedSpellDefinition unified = UnifiedSpellDefinition.builtIn(spell);
            BUILT_INS.put(unified.id(), unified);
            LEGACY_ALIASES.put(spell.id(), unified.id());
        }
    }

    private UnifiedSpellRegistry() {
    }

    public static List<UnifiedSpellDefinition> builtIns() {
        return List.copyOf(BUILT_INS.values());
    }

    /**
     * Trims and lowercases, then swaps a legacy id for its canonical one. Ids not in the alias
     * map, custom ids included, pass through unchanged.
     */
    public static String normalizeId(String id) {
        if (id == null) return "";
        String trimmed = id.trim().toLowerCase(Locale.ROOT);
        return LEGACY_ALIASES.getOrDefault(trimmed, trimmed);
    }

    public static Optional<UnifiedSpellDefinition> builtIn(String id) {
        return Optional.ofNullable(BUILT_INS.get(normalizeId(id)));
    }

    public static Optional<UnifiedSpellDefinition> resolve(MinecraftServer server, String id) {
        String normalized = normalizeId(id);
        UnifiedSpellDefinition builtIn = BUILT_INS.get(normalized);
        if (builtIn != null) return Optional.of(builtIn);
        // Without a server, only built-ins can resolve.
        if (server == null) return Optional.empty();
        return CustomSpellSavedData.get(server).find(normalized);
    }

    public static Optional<UnifiedSpellDefinition> resolve(MinecraftServer server, ItemStack grimoire, String id) {
        Optional<UnifiedSpellDefinition> resolved = resolve(server, id);
        if (resolved.isPresent()) return resolved;
        // Used only when neither built-ins nor saved custom spells know the id.
        return GrimoireSpellData.customReference(grimoire, normalizeId(id));
    }

    public static List<UnifiedSpellDefinition> learnedDefinitions(ServerPlayer player) {
        List<UnifiedSpellDefinition> result = new ArrayList<>();
        for (String id : GrimoireSpellData.learnedIds(player)) {
            // Ids that do not resolve become missing placeholders, so the list keeps one entry per
            // learned id, in the same order.
            result.add(resolve(player.f_8924_, id).orElseGet(() -> UnifiedSpellDefinition.missing(id)));
        }
        return List.copyOf(result);
    }

    public static Optional<UnifiedSpellDefinition> registerCustom(MinecraftServer server, UnifiedSpellDefinition definition) {
        return CustomSpellSavedData.get(server).registerIfAbsent(definition);
    }
}
