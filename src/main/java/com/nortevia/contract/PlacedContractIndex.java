/*
 * Persists, in the overworld's saved data, which signed contracts sit at which block positions and
 * who owns them. Two in-memory maps index the same entries: one by a dimension-plus-position key,
 * the other by owner UUID. addInternal and remove keep them in step, and changes mark the data
 * dirty so the save method writes the position map back as a list of compound entries. Callers get
 * the shared instance through get and refresh a position with update whenever the stack there
 * changes.
 */
package com.nortevia.contract;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

public final class PlacedContractIndex extends SavedData {
    private static final String DATA_NAME = "imode_placed_contract_index";
    private static final String ENTRIES = "Entries";

    /**
     * Owner to the set of that owner's entries; an owner with no entries left is removed rather
     * than kept with an empty set.
     */
    private final Map<UUID, Set<IndexedContract>> byOwner = new HashMap<>();
    /**
     * positionKey to the single entry at that position; this is the map written to disk.
     */
    private final Map<String, IndexedContract> byPosition = new HashMap<>();

    /**
     * Always stored on the overworld so every dimension shares one index, and throws if the
     * overworld is absent. The existing instance is returned, else it is loaded from disk or
     * created empty.
     */
    public static PlacedContractIndex get(MinecraftServer server) {
        ServerLevel level = server.m_129880_(Level.f_46428_);
        if (level == null) {
            throw new IllegalStateException("Cannot access overworld SavedData for placed contracts");
        }
        return level.m_8895_().m_164861_(PlacedContractIndex::load, PlacedContractIndex::new, DATA_NAME);
    }

    /**
     * Rebuilds both maps from the saved list; entries without an owner UUID or with a blank
     * dimension are skipped.
     */
    public static PlacedContractIndex load(CompoundTag tag) {
        PlacedContractIndex data = new PlacedContractIndex();
        ListTag list = tag.m_128437_(ENTRIES, 10);
        for (Tag raw : list) {
            if (!(raw instanceof CompoundTag entryTag) || !entryTag.m_128403_("Owner")) {
                continue;
            }
            String dimension = entryTag.m_128461_("Dimension");
            if (dimension.isBlank()) {
                continue;
            }
            UUID owner = entryTag.m_128342_("Owner");
            BlockPos pos = new BlockPos(entryTag.m_128451_("X"), entryTag.m_128451_("Y"), entryTag.m_128451_("Z"));
            data.addInternal(new IndexedContract(dimension, pos, owner));
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        for (IndexedContract entry : byPosition.values()) {
            CompoundTag entryTag = new CompoundTag();
            entryTag.m_128359_("Dimension", entry.dimension());
            entryTag.m_128362_("Owner", entry.owner());
            entryTag.m_128405_("X", entry.pos().m_123341_());
            entryTag.m_128405_("Y", entry.pos().m_123342_());
            entryTag.m_128405_("Z", entry.pos().m_123343_());
            list.add(entryTag);
        }
        tag.m_128365_(ENTRIES, list);
        return tag;
    }

    /**
     * The old entry at this position is always removed first. A new one is added only for a
     * non-empty, signed stack that has an owner id, so an unsigned or ownerless stack just clears
     * the position.
     */
    public void update(ServerLevel level, BlockPos pos, ItemStack stack) {
        remove(level, pos);
        if (stack.m_41619_() || !ReworkedContractData.isSigned(stack)) {
            return;
        }
        ReworkedContractData.getOwnerId(stack).ifPresent(owner -> {
            // Stores an immutable copy of the position, keyed by the level's dimension id.
            addInternal(new IndexedContract(level.m_46472_().m_135782_().toString(), pos.m_7949_(), owner));
            m_77762_();
        });
    }

    /**
     * A position with no entry is a no-op and does not mark the data dirty.
     */
    public void remove(ServerLevel level, BlockPos pos) {
        String key = positionKey(level.m_46472_().m_135782_().toString(), pos);
        IndexedContract existing = byPosition.remove(key);
        if (existing == null) {
            return;
        }
        Set<IndexedContract> ownerEntries = byOwner.get(existing.owner());
        if (ownerEntries != null) {
            ownerEntries.remove(existing);
            if (ownerEntries.isEmpty()) {
                byOwner.remove(existing.owner());
            }
        }
        m_77762_();
    }

    /**
     * Returns an unmodifiable snapshot, or an empty list for an unknown owner.
     */
    public List<IndexedContract> positionsForOwner(UUID owner) {
        Set<IndexedContract> entries = byOwner.get(owner);
        return entries == null ? List.of() : List.copyOf(entries);
    }

    private void addInternal(IndexedContract entry) {
        byPosition.put(positionKey(entry.dimension(), entry.pos()), entry);
        byOwner.computeIfAbsent(entry.owner(), ignored -> new HashSet<>()).add(entry);
    }

    /**
     * Key example: "minecraft:overworld|" plus the position packed into a long, so equal
     * coordinates in two dimensions stay distinct.
     */
    private static String positionKey(String dimension, BlockPos pos) {
        return dimension + "|" + pos.m_121878_();
    }

    /**
     * Record equality covers dimension, position and owner, so an owner's set holds each entry
     * once.
     */
    public record IndexedContract(String dimension, BlockPos pos, UUID owner) {
        /**
         * Rebuilds a level key from the stored dimension string.
         */
        public ResourceKey<Level> dimensionKey() {
            return ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation(dimension));
        }
    }
}
