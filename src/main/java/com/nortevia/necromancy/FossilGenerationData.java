/*
 * Tracks chunk positions for one server level, packed as longs, through three states: eligible,
 * queued in a FIFO pending deque with two attempt counters, and processed. registerNewChunk and
 * enqueueIfEligible add positions to the back of the queue, and poll takes them from the front.
 * The caller then requeues a chunk, marks it processed, or defers it. load rebuilds the state from
 * a tag and m_7176_ writes it back, while the queued set keeps a chunk from sitting in the deque
 * twice.
 */
package com.nortevia.necromancy;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.saveddata.SavedData;

final class FossilGenerationData extends SavedData {
    private static final String DATA_NAME = "imode_fossil_generation_v2";
    /**
     * load compares the stored revision against this value, and an older revision resets processed
     * chunks to eligible.
     */
    private static final int CURRENT_GENERATION_REVISION = 3;

    private final Set<Long> eligible = new HashSet<>();
    private final ArrayDeque<PendingFossilChunk> pending = new ArrayDeque<>();
    /**
     * Mirrors the chunks currently in pending, so membership checks don't need to scan the deque.
     */
    private final Set<Long> queued = new HashSet<>();
    private final Set<Long> processed = new HashSet<>();
    private int generationRevision = CURRENT_GENERATION_REVISION;

    private FossilGenerationData() {
    }

    /**
     * Returns the level's stored instance under DATA_NAME, building it with load from a saved tag
     * or with the empty constructor.
     */
    static FossilGenerationData get(ServerLevel level) {
        return level.m_8895_().m_164861_(FossilGenerationData::load, FossilGenerationData::new, DATA_NAME);
    }

    static FossilGenerationData load(CompoundTag tag) {
        FossilGenerationData data = new FossilGenerationData();
        for (long packed : tag.m_128467_("eligible")) {
            data.eligible.add(packed);
        }
        for (long packed : tag.m_128467_("processed")) {
            data.processed.add(packed);
        }

        ListTag pendingList = tag.m_128437_("pending", 10);
        for (int i = 0; i < pendingList.size(); i++) {
            CompoundTag entry = pendingList.m_128728_(i);
            if (!entry.m_128425_("chunk", 4)) {
                continue;
            }
            long packed = entry.m_128454_("chunk");
            // Pending entries whose chunk is no longer eligible or is already processed are
            // dropped, so a restored queue only holds live work.
            if (!data.eligible.contains(packed) || data.processed.contains(packed)) {
                continue;
            }

            // Entries with only the older "attempts" key use it as the ready count, and their
            // generation count starts at 0; negative values clamp, so -2 becomes 0.
            int legacyAttempts = Math.max(0, entry.m_128451_("attempts"));
            int readyAttempts = entry.m_128425_("ready_attempts", 3)
                ? Math.max(0, entry.m_128451_("ready_attempts"))
                : legacyAttempts;
            int generationAttempts = entry.m_128425_("generation_attempts", 3)
                ? Math.max(0, entry.m_128451_("generation_attempts"))
                : 0;
            data.pending.addLast(new PendingFossilChunk(new ChunkPos(packed), readyAttempts, generationAttempts));
            data.queued.add(packed);
        }
        // A missing revision reads as 0, so untagged data always counts as older.
        int storedRevision = tag.m_128425_("generation_revision", 3)
            ? tag.m_128451_("generation_revision")
            : 0;
        // Set to the current revision so the next write stores it and the reset below isn't
        // repeated on later loads.
        data.generationRevision = CURRENT_GENERATION_REVISION;

        // Data from an older revision makes every processed chunk eligible again.
        if (storedRevision < CURRENT_GENERATION_REVISION) {
            // For example, with stored revision 2 and processed {A}, A becomes eligible but isn't
            // queued here, because the pending loop above skipped it.
            data.eligible.addAll(data.processed);
            data.processed.clear();
            data.m_77762_();
        }

        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128405_("generation_revision", generationRevision);
        tag.m_128388_("eligible", toLongArray(eligible));
        tag.m_128388_("processed", toLongArray(processed));

        ListTag pendingList = new ListTag();
        for (PendingFossilChunk pendingChunk : pending) {
            CompoundTag entry = new CompoundTag();
            entry.m_128356_("chunk", pendingChunk.chunkPos().m_45588_());
            entry.m_128405_("ready_attempts", pendingChunk.readyAttempts());
            entry.m_128405_("generation_attempts", pendingChunk.generationAttempts());
            pendingList.add(entry);
        }
        tag.m_128365_("pending", pendingList);
        return tag;
    }

    /**
     * Returns false for processed chunks, and also for a chunk that is already eligible and
     * queued; otherwise it queues the chunk with zero attempts.
     */
    boolean registerNewChunk(ChunkPos chunkPos) {
        long packed = chunkPos.m_45588_();
        if (processed.contains(packed)) {
            return false;
        }

        boolean changed = eligible.add(packed);
        boolean queuedNow = enqueue(chunkPos, 0, 0);
        if (changed || queuedNow) {
            m_77762_();
        }
        return changed || queuedNow;
    }

    /**
     * Queues a chunk only if it is already eligible and unprocessed; it never grants eligibility
     * itself.
     */
    boolean enqueueIfEligible(ChunkPos chunkPos) {
        long packed = chunkPos.m_45588_();
        if (!eligible.contains(packed) || processed.contains(packed)) {
            return false;
        }

        boolean queuedNow = enqueue(chunkPos, 0, 0);
        if (queuedNow) {
            m_77762_();
        }
        return queuedNow;
    }

    /**
     * Clearing the queued flag lets the same chunk be enqueued again later; returns null when the
     * queue is empty.
     */
    PendingFossilChunk poll() {
        PendingFossilChunk chunk = pending.pollFirst();
        if (chunk != null) {
            queued.remove(chunk.chunkPos().m_45588_());
            m_77762_();
        }
        return chunk;
    }

    /**
     * Appends to the back with its counters kept; nothing happens if the chunk was processed, lost
     * eligibility, or is already queued.
     */
    void requeue(PendingFossilChunk chunk) {
        if (enqueue(chunk.chunkPos(), chunk.readyAttempts(), chunk.generationAttempts())) {
            m_77762_();
        }
    }

    /**
     * The chunk stays eligible, so enqueueIfEligible or a later load can queue it again.
     */
    void deferUntilNextLoad(ChunkPos chunkPos) {
        queued.remove(chunkPos.m_45588_());
        m_77762_();
    }

    /**
     * Makes the chunk final: registerNewChunk and enqueue reject it until a revision reset moves
     * it back to eligible.
     */
    void markProcessed(ChunkPos chunkPos) {
        long packed = chunkPos.m_45588_();
        queued.remove(packed);
        eligible.remove(packed);
        if (processed.add(packed)) {
            m_77762_();
        }
    }

    boolean hasPending() {
        return !pending.isEmpty();
    }

    private boolean enqueue(ChunkPos chunkPos, int readyAttempts, int generationAttempts) {
        long packed = chunkPos.m_45588_();
        // queued.add runs last, so membership is recorded only after the eligibility and processed
        // checks pass.
        if (!eligible.contains(packed) || processed.contains(packed) || !queued.add(packed)) {
            return false;
        }
        pending.addLast(new PendingFossilChunk(chunkPos, Math.max(0, readyAttempts), Math.max(0, generationAttempts)));
        return true;
    }

    /**
     * Array order follows HashSet iteration and is arbitrary; load only uses membership.
     */
    private static long[] toLongArray(Set<Long> values) {
        long[] array = new long[values.size()];
        int index = 0;
        for (long value : values) {
            array[index++] = value;
        }
        return array;
    }

    record PendingFossilChunk(ChunkPos chunkPos, int readyAttempts, int generationAttempts) {
    }
}
