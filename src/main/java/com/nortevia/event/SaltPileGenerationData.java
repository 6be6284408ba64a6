/*
 * Keeps a saved, per-level queue of chunks waiting for salt generation, plus the set of chunks
 * already handled. Chunks enter through enqueueIfNeeded, leave the front through poll, can go back
 * to the tail through requeue, and are finally recorded by markProcessed. queued mirrors the keys
 * currently in pending, so a chunk is never queued twice, and processed stops it from coming back.
 * Each change marks the data dirty so it is written with the level.
 */
package com.nortevia.event;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.saveddata.SavedData;

final class SaltPileGenerationData extends SavedData {
    private static final String DATA_NAME = "imode_salt_generation";

    private final ArrayDeque<PendingSaltChunk> pending = new ArrayDeque<>();
    private final Set<Long> queued = new HashSet<>();
    private final Set<Long> processed = new HashSet<>();

    private SaltPileGenerationData() {
    }

    /**
     * Returns the level's existing instance, loading it from disk or creating an empty one under
     * DATA_NAME on first use.
     */
    static SaltPileGenerationData get(ServerLevel level) {
        return level.m_8895_().m_164861_(
                SaltPileGenerationData::load,
                SaltPileGenerationData::new,
                DATA_NAME
        );
    }

    static SaltPileGenerationData load(CompoundTag tag) {
        SaltPileGenerationData data = new SaltPileGenerationData();

        // Type 10 reads a list of compound tags. Entries without a long "chunk" value (type 4) are
        // dropped, and negative attempt counts are clamped to 0.
        ListTag pendingList = tag.m_128437_("pending", 10);
        for (int i = 0; i < pendingList.size(); i++) {
            CompoundTag entry = pendingList.m_128728_(i);
            if (!entry.m_128425_("chunk", 4)) {
                continue;
            }

            long chunk = entry.m_128454_("chunk");
            int attempts = Math.max(0, entry.m_128451_("attempts"));
            data.pending.addLast(new PendingSaltChunk(new ChunkPos(chunk), attempts));
            data.queued.add(chunk);
        }

        ListTag processedList = tag.m_128437_("processed", 10);
        for (int i = 0; i < processedList.size(); i++) {
            CompoundTag entry = processedList.m_128728_(i);
            if (entry.m_128425_("chunk", 4)) {
                data.processed.add(entry.m_128454_("chunk"));
            }
        }

        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag pendingList = new ListTag();
        for (PendingSaltChunk chunk : pending) {
            CompoundTag entry = new CompoundTag();
            entry.m_128356_("chunk", chunk.chunkPos().m_45588_());
            entry.m_128405_("attempts", chunk.attempts());
            pendingList.add(entry);
        }
        tag.m_128365_("pending", pendingList);

        ListTag processedList = new ListTag();
        for (long chunk : processed) {
            CompoundTag entry = new CompoundTag();
            entry.m_128356_("chunk", chunk);
            processedList.add(entry);
        }
        tag.m_128365_("processed", processedList);
        return tag;
    }

    boolean enqueueIfNeeded(ChunkPos chunkPos) {
        long key = chunkPos.m_45588_();
        // queued.add returns false for a chunk that is already waiting, so both duplicates and
        // processed chunks return false without marking the data dirty.
        if (processed.contains(key) || !queued.add(key)) {
            return false;
        }

        pending.addLast(new PendingSaltChunk(chunkPos, 0));
        m_77762_();
        return true;
    }

    PendingSaltChunk poll() {
        PendingSaltChunk chunk = pending.pollFirst();
        if (chunk != null) {
            // The key is released here, so the caller must either requeue or markProcessed the
            // chunk; otherwise it leaves both sets and is not queued again.
            queued.remove(chunk.chunkPos().m_45588_());
        }
        return chunk;
    }

    void requeue(PendingSaltChunk chunk) {
        long key = chunk.chunkPos().m_45588_();
        // Same guard as enqueueIfNeeded, so a chunk that was processed or re-added in the meantime
        // is not queued twice.
        if (processed.contains(key) || !queued.add(key)) {
            return;
        }

        pending.addLast(chunk);
        m_77762_();
    }

    void markProcessed(ChunkPos chunkPos) {
        long key = chunkPos.m_45588_();
        queued.remove(key);
        if (processed.add(key)) {
            m_77762_();
        }
    }

    boolean hasPending() {
        return !pending.isEmpty();
    }

    record PendingSaltChunk(ChunkPos chunkPos, int attempts) {
    }
}
