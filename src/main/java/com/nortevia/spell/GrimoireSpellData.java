/*
 * Keeps two kinds of spell state: the IDs a player has learned, stored as a list in the player's
 * persistent data, and the IDs assigned to a grimoire stack's slots, stored in the stack's tag
 * together with a selected index and saved copies of custom definitions. Every ID is normalized
 * through UnifiedSpellRegistry.normalizeId before it is compared or stored, and blank strings mark
 * empty slots. Raw and snapshot reads ignore knowledge, while the player-facing reads keep only
 * slots whose IDs the player currently knows. Each slot write rewrites the whole list and then
 * wraps the selected index back into range.
 */
package com.nortevia.spell;

import com.nortevia.item.GrimoireItem;
import com.nortevia.spell.unified.GrimoireType;
import com.nortevia.spell.unified.SpellSlotType;
import com.nortevia.spell.unified.UnifiedSpellDefinition;
import com.nortevia.spell.unified.UnifiedSpellRegistry;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public final class GrimoireSpellData {
    /**
     * Length of the slot list that is always read and written, independent of the per-item count
     * that maxSlots reports.
     */
    public static final int MAX_SLOTS = 11;
    public static final int LESSER_SLOTS = 7;
    /**
     * Learning is refused once this many IDs are stored, and both reading and writing keep at most
     * the first 512 distinct IDs.
     */
    public static final int MAX_LEARNED_SPELLS = 512;
    public static final String LEARNED_KEY = "iModeLearnedSpells";
    private static final String EQUIPPED = "iModeGrimoireSpells";
    /**
     * Integer index into a list of filled slots, not a raw slot number; readers reduce it with
     * floorMod, so a stale or negative value still picks an entry.
     */
    private static final String SELECTED = "iModeSelectedGrimoireSpell";
    private static final String CUSTOM_REFERENCES = "iModeCustomSpellReferences";
    private GrimoireSpellData() {}

    /* Learned knowledge is independent of the grimoire. */
    public static boolean knows(Player player, SpellDefinition spell) {
        // Built-in spells are checked by their canonical ID, so the string overload decides the
        // result.
        return knows(player, UnifiedSpellDefinition.canonicalBuiltInId(spell));
    }

    public static boolean knows(Player player, String spellId) {
        String wanted = UnifiedSpellRegistry.normalizeId(spellId);
        // A blank normalized ID is never known, even if blanks were somehow stored.
        if (wanted.isBlank()) return false;
        for (String learned : learnedIds(player)) if (wanted.equals(learned)) return true;
        return false;
    }

    public static boolean learn(ServerPlayer player, SpellDefinition spell) {
        return learn(player, UnifiedSpellDefinition.builtIn(spell));
    }

    public static boolean learn(ServerPlayer player, UnifiedSpellDefinition definition) {
        // An already-known spell is rejected before the cap check, so relearning returns false
        // instead of adding a duplicate.
        if (definition == null || !definition.isStructurallyValid() || knows(player, definition.id())) return false;
        List<String> learned = new ArrayList<>(learnedIds(player));
        if (learned.size() >= MAX_LEARNED_SPELLS) return false;
        learned.add(definition.id());
        writeLearnedIds(player, learned);
        return true;
    }

    public static boolean forget(ServerPlayer player, String spellId) {
        String wanted = UnifiedSpellRegistry.normalizeId(spellId);
        if (wanted.isBlank()) return false;
        ArrayList<String> learned = new ArrayList<>(learnedIds(player));
        // removeIf drops every match, and the tag is rewritten only when something was removed, so
        // a miss leaves the player data untouched.
        boolean removed = learned.removeIf(wanted::equals);
        if (removed) writeLearnedIds(player, learned);
        return removed;
    }

    /** Read-only unique list.  Duplicate IDs collapse into one entry. */
    public static List<String> learnedIds(Player player) {
        Set<String> unique = new LinkedHashSet<>();
        ListTag list = player.getPersistentData().m_128437_(LEARNED_KEY, 8);
        // LinkedHashSet keeps the first-seen order while collapsing repeats, e.g. stored [a, b, a]
        // reads back as [a, b]; the loop stops once the cap is reached.
        for (int i = 0; i < list.size() && unique.size() < MAX_LEARNED_SPELLS; i++) {
            String id = UnifiedSpellRegistry.normalizeId(list.m_128778_(i));
            if (!id.isBlank()) unique.add(id);
        }
        // The copy is unmodifiable, so callers must build a new list and write it back.
        return List.copyOf(unique);
    }

    public static void setLearnedIds(Player player, List<String> ids) { writeLearnedIds(player, ids); }

    private static void writeLearnedIds(Player player, List<String> ids) {
        ListTag list = new ListTag();
        LinkedHashSet<String> unique = new LinkedHashSet<>();
        // A null list writes an empty learned list; otherwise IDs are normalized, blanks dropped,
        // duplicates merged and the count capped.
        if (ids != null) for (String raw : ids) {
            String id = UnifiedSpellRegistry.normalizeId(raw);
            if (!id.isBlank() && unique.size() < MAX_LEARNED_SPELLS) unique.add(id);
        }
        for (String id : unique) list.add(StringTag.m_129297_(id));
        player.getPersistentData().m_128365_(LEARNED_KEY, list);
    }

    public static List<SpellDefinition> learned(Player player) {
        ArrayList<SpellDefinition> spells = new ArrayList<>();
        // Only IDs that resolve to a built-in definition with a legacy spell are kept, so custom
        // IDs never appear here.
        for (String id : learnedIds(player)) UnifiedSpellRegistry.builtIn(id)
                .flatMap(UnifiedSpellDefinition::legacySpell)
                .ifPresent(spells::add);
        return List.copyOf(spells);
    }

    /** 既知の組み込みスペルのビットマスク。序数 64 未満のみ収まる。 */
    public static long knownMask(Player player) {
        long mask = 0L;
        for (SpellDefinition spell : SpellDefinition.values()) {
            // Each known spell sets the bit at its ordinal, e.g. ordinal 3 adds 1L << 3 = 8;
            // ordinals of 64 or more are skipped because a long has only 64 bits.
            if (spell.ordinal() < 64 && knows(player, spell)) mask |= 1L << spell.ordinal();
        }
        return mask;
    }

    /** Non-grimoire items fall back to MAX_SLOTS. */
    public static int maxSlots(ItemStack grimoire) {
        if (grimoire.m_41720_() instanceof GrimoireItem item) return item.getSpellSlots();
        return MAX_SLOTS;
    }

    public static void ensureEquippedList(ItemStack grimoire) {
        // The list is created only when the key is absent for that tag type, so existing
        // assignments are never reset.
        if (!grimoire.m_41784_().m_128425_(EQUIPPED, 9)) grimoire.m_41784_().m_128365_(EQUIPPED, new ListTag());
    }

    public static void ensureDefaultEquipped(ServerPlayer player, ItemStack grimoire) {
        ensureEquippedList(grimoire);
    }

    public static List<String> equippedSlotIds(ItemStack grimoire) {
        ensureEquippedList(grimoire);
        ArrayList<String> slots = new ArrayList<>();
        ListTag list = grimoire.m_41784_().m_128437_(EQUIPPED, 8);
        // Always yields MAX_SLOTS entries, padding past the stored length with blanks, e.g. 4
        // stored IDs give 7 trailing blanks; the mutable list is what callers edit before
        // writeSlotIds.
        for (int i = 0; i < MAX_SLOTS; i++) {
            String raw = i < list.size() ? list.m_128778_(i) : "";
            slots.add(raw.isBlank() ? "" : UnifiedSpellRegistry.normalizeId(raw));
        }
        return slots;
    }

    private static void writeSlotIds(ItemStack grimoire, List<String> slots) {
        ListTag list = new ListTag();
        // Exactly MAX_SLOTS entries are written: extras are cut off, and null or blank values
        // become empty strings.
        for (int i = 0; i < MAX_SLOTS; i++) {
            String raw = i < slots.size() ? slots.get(i) : "";
            String id = raw == null || raw.isBlank() ? "" : UnifiedSpellRegistry.normalizeId(raw);
            list.add(StringTag.m_129297_(id));
        }
        grimoire.m_41784_().m_128365_(EQUIPPED, list);
        // The fill count may have changed, so the selected index is reduced to fit after every
        // write.
        repairSelectedIndex(grimoire);
    }

    public static String equippedIdAt(ItemStack grimoire, int slot) {
        // Out-of-range slots return a blank ID instead of throwing.
        if (slot < 0 || slot >= maxSlots(grimoire)) return "";
        return equippedSlotIds(grimoire).get(slot);
    }

    /** Raw slot signature independent from current knowledge. */
    public static Optional<SpellDefinition> equippedAtRaw(ItemStack grimoire, int slot) {
        return UnifiedSpellRegistry.builtIn(equippedIdAt(grimoire, slot))
                .flatMap(UnifiedSpellDefinition::legacySpell);
    }

    /** Only currently known assigned spells resolve; forgotten IDs are invisible. */
    public static Optional<UnifiedSpellDefinition> equippedDefinitionAt(ServerPlayer player,
            ItemStack grimoire, int slot) {
        String id = equippedIdAt(grimoire, slot);
        // Knowledge is checked before resolving, so a forgotten ID reads as empty even though it
        // is still stored on the card.
        if (id.isBlank() || !knows(player, id)) return Optional.empty();
        return UnifiedSpellRegistry.resolve(player.f_8924_, grimoire, id);
    }

    /** Snapshot independent of current knowledge; unresolvable IDs become missing placeholders. */
    public static Optional<UnifiedSpellDefinition> equippedSnapshotAt(ItemStack grimoire, int slot) {
        String id = equippedIdAt(grimoire, slot);
        if (id.isBlank()) return Optional.empty();
        // Lookup order is built-in, then the custom copy saved on this stack, then a missing
        // placeholder, so every non-blank ID produces a value.
        return UnifiedSpellRegistry.builtIn(id)
                .or(() -> customReference(grimoire, id))
                .or(() -> Optional.of(UnifiedSpellDefinition.missing(id)));
    }

    public static Optional<SpellDefinition> equippedAt(Player player, ItemStack grimoire, int slot) {
        return equippedAtRaw(grimoire, slot).filter(spell -> knows(player, spell));
    }

    /** Assigned legacy spells the player currently knows. */
    public static List<SpellDefinition> equipped(Player player, ItemStack grimoire) {
        ArrayList<SpellDefinition> spells = new ArrayList<>();
        // Gaps are skipped, so list positions do not match slot numbers.
        for (int i = 0; i < maxSlots(grimoire); i++) equippedAt(player, grimoire, i).ifPresent(spells::add);
        return List.copyOf(spells);
    }

    /** 現在のプレイヤーが実際に使える装備済みConduit。 */
    public static List<UnifiedSpellDefinition> equippedDefinitions(ServerPlayer player,
            ItemStack grimoire) {
        ArrayList<UnifiedSpellDefinition> spells = new ArrayList<>();
        // The positions in this list are what SELECTED indexes for selectedDefinition and
        // cycleDefinition.
        for (int i = 0; i < maxSlots(grimoire); i++) {
            equippedDefinitionAt(player, grimoire, i).ifPresent(spells::add);
        }
        return List.copyOf(spells);
    }

    /** カードに装備済みで未習得のConduitを習得済みとして引き継ぐ。 */
    public static boolean migrateAssignedSpells(ServerPlayer player, ItemStack grimoire) {
        boolean changed = false;
        for (String id : equippedSlotIds(grimoire)) {
            // Blank or already-known slots need no migration.
            if (id.isBlank() || knows(player, id)) continue;
            UnifiedSpellDefinition definition = UnifiedSpellRegistry.resolve(
                    player.f_8924_, grimoire, id).orElse(null);
            if (definition == null || !definition.isStructurallyValid()) continue;
            // A custom definition is registered first, and the registered result is learned; a
            // failed registration skips the slot.
            if (definition.isCustom()) definition = UnifiedSpellRegistry.registerCustom(
                    player.f_8924_, definition).orElse(null);
            // Returns true if at least one slot led to a newly learned spell.
            if (definition != null && learn(player, definition)) changed = true;
        }
        return changed;
    }

    public static boolean isEquipped(ItemStack grimoire, SpellDefinition spell) {
        return isEquipped(grimoire, UnifiedSpellDefinition.canonicalBuiltInId(spell));
    }

    public static boolean isEquipped(ItemStack grimoire, String spellId) {
        String wanted = UnifiedSpellRegistry.normalizeId(spellId);
        for (int i = 0; i < maxSlots(grimoire); i++) if (wanted.equals(equippedIdAt(grimoire, i))) return true;
        return false;
    }

    public static boolean equip(ServerPlayer player, ItemStack grimoire, SpellDefinition spell) {
        return equip(player, grimoire, UnifiedSpellDefinition.builtIn(spell));
    }

    /** Prevents duplicates and fills the first empty slot. Returns false when full. */
    public static boolean equip(ServerPlayer player, ItemStack grimoire,
            UnifiedSpellDefinition definition) {
        if (!canAssign(player, grimoire, definition, SpellSlotType.ANY)) return false;
        List<String> slots = equippedSlotIds(grimoire);
        // An already-assigned spell counts as success without any write.
        if (slots.stream().anyMatch(definition.id()::equals)) return true;
        // Only slots below maxSlots are searched, taking the lowest blank index.
        for (int i = 0; i < maxSlots(grimoire); i++) if (slots.get(i).isBlank()) {
            slots.set(i, definition.id()); writeSlotIds(grimoire, slots);
            // The custom copy is saved after the slot write so snapshots can rebuild the
            // definition later.
            storeCustomReference(grimoire, definition); return true;
        }
        return false;
    }

    public static boolean setEquippedSlot(ServerPlayer player, ItemStack grimoire, int slot,
            SpellDefinition spell) {
        return setEquippedSlot(player, grimoire, slot, UnifiedSpellDefinition.builtIn(spell));
    }

    public static boolean setEquippedSlot(ServerPlayer player, ItemStack grimoire, int slot,
            UnifiedSpellDefinition definition) {
        if (slot < 0 || slot >= maxSlots(grimoire)) return false;
        if (!canAssign(player, grimoire, definition, SpellSlotType.ANY)) return false;
        List<String> slots = equippedSlotIds(grimoire);
        for (int i = 0; i < maxSlots(grimoire); i++) {
            // Existing copies are cleared so the spell occupies one slot, e.g. moving from slot 2
            // to slot 0 blanks slot 2, and whatever held slot 0 is overwritten.
            if (definition.id().equals(slots.get(i))) slots.set(i, "");
        }
        slots.set(slot, definition.id()); writeSlotIds(grimoire, slots);
        storeCustomReference(grimoire, definition); return true;
    }

    public static boolean canAssign(ServerPlayer player, ItemStack grimoire,
            UnifiedSpellDefinition definition, SpellSlotType slotType) {
        // Missing placeholders and unknown spells are rejected before the grimoire-type and
        // slot-type check.
        return definition != null && !definition.isMissing()
                && knows(player, definition.id())
                && definition.canAssignTo(GrimoireType.from(grimoire), slotType);
    }

    public static boolean clearSlot(ItemStack grimoire, int slot) {
        if (slot < 0 || slot >= maxSlots(grimoire)) return false;
        List<String> slots = equippedSlotIds(grimoire);
        // The list is rewritten even when the slot was already blank; the result reports only
        // whether it held an ID.
        boolean had = !slots.get(slot).isBlank(); slots.set(slot, ""); writeSlotIds(grimoire, slots);
        return had;
    }

    /** Removes every duplicate. */
    public static boolean unequip(ItemStack grimoire, SpellDefinition spell) {
        return unequip(grimoire, UnifiedSpellDefinition.canonicalBuiltInId(spell));
    }

    public static boolean unequip(ItemStack grimoire, String spellId) {
        String wanted = UnifiedSpellRegistry.normalizeId(spellId);
        List<String> slots = equippedSlotIds(grimoire);
        boolean removed = false;
        for (int i = 0; i < maxSlots(grimoire); i++) {
            // Every matching slot is cleared, not just the first.
            if (wanted.equals(slots.get(i))) { slots.set(i, ""); removed = true; }
        }
        if (removed) writeSlotIds(grimoire, slots);
        return removed;
    }

    /** Raw selected card slot, independent of current knowledge. */
    public static Optional<SpellDefinition> selectedRaw(ItemStack grimoire) {
        return selectedSnapshot(grimoire).flatMap(UnifiedSpellDefinition::legacySpell);
    }

    public static Optional<UnifiedSpellDefinition> selectedSnapshot(ItemStack grimoire) {
        List<UnifiedSpellDefinition> equipped = new ArrayList<>();
        // Built from snapshots, so unknown and placeholder entries count here, unlike in
        // selectedDefinition.
        for (int i = 0; i < maxSlots(grimoire); i++) equippedSnapshotAt(grimoire, i).ifPresent(equipped::add);
        if (equipped.isEmpty()) return Optional.empty();
        // floorMod keeps the index in range, e.g. a stored -1 with 3 filled entries selects index
        // 2.
        int index = Math.floorMod(grimoire.m_41784_().m_128451_(SELECTED), equipped.size());
        return Optional.of(equipped.get(index));
    }

    public static Optional<SpellDefinition> selected(ServerPlayer player, ItemStack grimoire) {
        return selectedDefinition(player, grimoire).flatMap(UnifiedSpellDefinition::legacySpell);
    }

    public static Optional<UnifiedSpellDefinition> selectedDefinition(ServerPlayer player,
            ItemStack grimoire) {
        List<UnifiedSpellDefinition> equipped = equippedDefinitions(player, grimoire);
        if (equipped.isEmpty()) return Optional.empty();
        int index = Math.floorMod(grimoire.m_41784_().m_128451_(SELECTED),
                equipped.size());
        return Optional.of(equipped.get(index));
    }

    public static Optional<SpellDefinition> cycle(ServerPlayer player, ItemStack grimoire,
            int direction) {
        return cycleDefinition(player, grimoire, direction)
                .flatMap(UnifiedSpellDefinition::legacySpell);
    }

    public static Optional<UnifiedSpellDefinition> cycleDefinition(ServerPlayer player,
            ItemStack grimoire, int direction) {
        List<UnifiedSpellDefinition> equipped = equippedDefinitions(player, grimoire);
        if (equipped.isEmpty()) return Optional.empty();
        int current = Math.floorMod(grimoire.m_41784_().m_128451_(SELECTED),
                equipped.size());
        // Only the sign of direction matters, e.g. current 2 of 3 with direction 5 gives
        // floorMod(3, 3) = 0; a zero direction keeps the current entry.
        int next = Math.floorMod(current + Integer.signum(direction), equipped.size());
        // The wrapped index is stored, so the next read starts from the new position.
        grimoire.m_41784_().m_128405_(SELECTED, next);
        return Optional.of(equipped.get(next));
    }

    /** Independent passive hook: presence in the inventory is enough, active selection is not needed. */
    public static boolean hasPassiveEquipped(ServerPlayer player, SpellDefinition spell) {
        String id = UnifiedSpellDefinition.canonicalBuiltInId(spell);
        // Two of the inventory's stack lists are scanned, and the first grimoire that holds the ID
        // while the player knows it returns true.
        for (ItemStack stack : player.m_150109_().f_35974_) if (stack.m_41720_() instanceof GrimoireItem && isEquipped(stack, id) && knows(player, id)) return true;
        for (ItemStack stack : player.m_150109_().f_35976_) if (stack.m_41720_() instanceof GrimoireItem && isEquipped(stack, id) && knows(player, id)) return true;
        return false;
    }

    public static void storeCustomReference(ItemStack grimoire,
            UnifiedSpellDefinition definition) {
        if (definition == null || !definition.isCustom()) return;
        ListTag references = grimoire.m_41784_().m_128437_(CUSTOM_REFERENCES,
                10);
        ListTag updated = new ListTag();
        // Entries with the same normalized Id are dropped and the others copied, so each ID keeps
        // one entry and the newest save sits last.
        for (Tag raw : references) {
            if (raw instanceof CompoundTag entry && !definition.id().equals(
                    UnifiedSpellRegistry.normalizeId(entry.m_128461_("Id")))) {
                updated.add(entry.m_6426_());
            }
        }
        updated.add(definition.save());
        grimoire.m_41784_().m_128365_(CUSTOM_REFERENCES, updated);
    }

    public static Optional<UnifiedSpellDefinition> customReference(ItemStack grimoire,
            String id) {
        if (grimoire == null || grimoire.m_41619_() || !grimoire.m_41782_()) return Optional.empty();
        String wanted = UnifiedSpellRegistry.normalizeId(id);
        ListTag references = grimoire.m_41783_().m_128437_(CUSTOM_REFERENCES,
                10);
        // Entries that fail to load or have a different ID are skipped; the first match is
        // returned.
        for (Tag raw : references) if (raw instanceof CompoundTag entry) {
            Optional<UnifiedSpellDefinition> definition = UnifiedSpellDefinition.load(entry);
            if (definition.isPresent() && wanted.equals(definition.get().id())) {
                return definition;
            }
        }
        return Optional.empty();
    }

    private static void repairSelectedIndex(ItemStack grimoire) {
        int count = 0;
        // Counts the filled stored slots without creating the list, then wraps SELECTED into that
        // count, or 0 when none, e.g. stored 5 with 3 filled gives 2.
        for (int i = 0; i < maxSlots(grimoire); i++) if (!equippedIdAtWithoutEnsure(grimoire, i).isBlank()) count++;
        int selected = count == 0 ? 0 : Math.floorMod(grimoire.m_41784_().m_128451_(SELECTED), count);
        grimoire.m_41784_().m_128405_(SELECTED, selected);
    }

    private static String equippedIdAtWithoutEnsure(ItemStack grimoire, int slot) {
        ListTag list = grimoire.m_41784_().m_128437_(EQUIPPED, 8);
        // Bounds are checked against the stored length rather than MAX_SLOTS, so short lists read
        // as blanks.
        if (slot < 0 || slot >= list.size()) return "";
        String id = list.m_128778_(slot); return id.isBlank() ? "" : UnifiedSpellRegistry.normalizeId(id);
    }
}
