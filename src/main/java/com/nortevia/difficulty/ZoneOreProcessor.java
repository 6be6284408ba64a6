/*
 * Strips ores that are not unlocked for a chunk's difficulty zone out of loaded chunks near
 * players, slowly and in the background. Every fifth server tick, for the one matching level, it
 * runs three steps in order: it queues nearby loaded chunks, moves at most one of them into an
 * active scan job, and advances that job by a fixed block budget. All state is static and keyed by
 * "dimension|chunk" strings. The two key sets keep a chunk from being queued twice and from being
 * rescanned once it has been fully scanned. A server stop clears everything, so the next start
 * waits through the start delay again.
 */
package com.nortevia.difficulty;

import com.nortevia.config.IModeFeatures;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

@Mod.EventBusSubscriber(modid = "imode", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ZoneOreProcessor {
    private static final boolean ENABLE_BACKGROUND_ORE_STRIPPING = true;
    // Background stripping only starts once the server has run this many ticks.
    private static final int BACKGROUND_ORE_STRIPPING_START_DELAY_TICKS = 20 * 90;
    /**
     * Only one chunk per level is scanned at a time; any other queued chunks wait in
     * WAITING_CHUNKS.
     */
    private static final int MAX_ACTIVE_JOBS_PER_LEVEL = 1;
    /**
     * This many block positions are examined per processing pass, which runs every fifth tick, not
     * every tick.
     */
    private static final int BLOCK_SCAN_BUDGET_PER_LEVEL = 256;
    private static final int PROCESS_INTERVAL_TICKS = 5;
    /**
     * Radius 2 covers a 5x5 square of chunks centred on each player.
     */
    private static final int PLAYER_SCAN_RADIUS_CHUNKS = 2;
    /**
     * The cap counts across all players in the level, so the first players listed can use every
     * slot in a pass.
     */
    private static final int MAX_NEW_QUEUE_ENTRIES_PER_LEVEL_TICK = 2;
    // Silent block change: UPDATE_KNOWN_SHAPE | UPDATE_SUPPRESS_DROPS,
    // without neighbor updates and without sending the change to clients.
    private static final int ORE_REPLACE_FLAGS = 16 | 32;

    private static final Map<ResourceKey<Level>, Queue<OreStripJob>> ACTIVE_JOBS = new HashMap<>();
    private static final Map<ResourceKey<Level>, Queue<ChunkPos>> WAITING_CHUNKS = new HashMap<>();
    /**
     * Holds a key from the moment a chunk is queued until its job ends or it is dropped as
     * unloaded, which blocks duplicate queue entries.
     */
    private static final Set<String> QUEUED_OR_ACTIVE = new HashSet<>();
    /**
     * Holds keys of chunks that were scanned to completion while loaded, so they are never queued
     * again before the server stops.
     */
    private static final Set<String> PROCESSED_THIS_SESSION = new HashSet<>();
    /**
     * Advances only on END phases with both features enabled, so ticks with the features off do
     * not count toward the start delay.
     */
    private static int serverTickCounter;

    private ZoneOreProcessor() {
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (!IModeFeatures.zoneProgressionEnabled() || !IModeFeatures.worldGenerationEnabled() || event.phase != TickEvent.Phase.END) {
            return;
        }

        serverTickCounter++;
        if (!ENABLE_BACKGROUND_ORE_STRIPPING) {
            return;
        }
        if (serverTickCounter < BACKGROUND_ORE_STRIPPING_START_DELAY_TICKS) {
            return;
        }
        // With the 1800-tick delay, the first pass runs on tick 1800, since 1800 % 5 == 0.
        if (serverTickCounter % PROCESS_INTERVAL_TICKS != 0) {
            return;
        }

        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) {
            return;
        }

        for (ServerLevel level : server.m_129785_()) {
            // Only the level whose key equals Level.f_46428_ is processed.
            if (level.m_46472_() != Level.f_46428_) {
                continue;
            }
            // Running the three steps in this order in one pass lets a chunk queued now start its
            // scan at once if no job is active.
            enqueueLoadedPlayerChunks(level);
            promoteWaitingChunks(level);
            processActiveJobs(level);
        }
    }

    private static void enqueueLoadedPlayerChunks(ServerLevel level) {
        Queue<ChunkPos> waiting = WAITING_CHUNKS.computeIfAbsent(level.m_46472_(), ignored -> new ArrayDeque<>());
        int added = 0;
        for (ServerPlayer player : level.m_6907_()) {
            ChunkPos center = player.m_146902_();
            // The loops walk rings outward from the player's chunk, so nearer chunks are queued
            // first. For each radius, only cells whose Chebyshev distance equals that radius are
            // kept: 1 cell at radius 0, 8 at radius 1 and 16 at radius 2.
            for (int radius = 0; radius <= PLAYER_SCAN_RADIUS_CHUNKS && added < MAX_NEW_QUEUE_ENTRIES_PER_LEVEL_TICK; radius++) {
                for (int dx = -radius; dx <= radius && added < MAX_NEW_QUEUE_ENTRIES_PER_LEVEL_TICK; dx++) {
                    for (int dz = -radius; dz <= radius && added < MAX_NEW_QUEUE_ENTRIES_PER_LEVEL_TICK; dz++) {
                        if (Math.max(Math.abs(dx), Math.abs(dz)) != radius) {
                            continue;
                        }
                        ChunkPos chunkPos = new ChunkPos(center.f_45578_ + dx, center.f_45579_ + dz);
                        // A null lookup is treated as a chunk that is not loaded, and such chunks
                        // are skipped.
                        if (level.m_7726_().m_7131_(chunkPos.f_45578_, chunkPos.f_45579_) == null) {
                            continue;
                        }
                        String key = createKey(level, chunkPos);
                        // add() returns false when the key is already queued or active, so the
                        // same call both checks for duplicates and claims the key.
                        if (PROCESSED_THIS_SESSION.contains(key) || !QUEUED_OR_ACTIVE.add(key)) {
                            continue;
                        }
                        waiting.add(chunkPos);
                        added++;
                    }
                }
            }
            if (added >= MAX_NEW_QUEUE_ENTRIES_PER_LEVEL_TICK) {
                break;
            }
        }
    }

    private static void promoteWaitingChunks(ServerLevel level) {
        Queue<OreStripJob> active = ACTIVE_JOBS.computeIfAbsent(level.m_46472_(), ignored -> new ArrayDeque<>());
        Queue<ChunkPos> waiting = WAITING_CHUNKS.get(level.m_46472_());
        if (waiting == null) {
            return;
        }
        while (active.size() < MAX_ACTIVE_JOBS_PER_LEVEL && !waiting.isEmpty()) {
            ChunkPos chunkPos = waiting.poll();
            LevelChunk chunk = level.m_7726_().m_7131_(chunkPos.f_45578_, chunkPos.f_45579_);
            // The chunk was unloaded while it waited, so its key is released and a later pass can
            // queue it again.
            if (chunk == null) {
                QUEUED_OR_ACTIVE.remove(createKey(level, chunkPos));
                continue;
            }
            // The zone is sampled once, at the chunk's central block column. That value governs
            // the whole chunk for the life of the job.
            BlockPos zoneSample = new BlockPos(chunkPos.m_45604_() + 8, level.m_5736_(), chunkPos.m_45605_() + 8);
            active.add(new OreStripJob(createKey(level, chunkPos), chunkPos, DifficultyZoneManager.getZone(level, zoneSample), level.m_141937_(), level.m_151558_()));
        }
    }

    private static void processActiveJobs(ServerLevel level) {
        Queue<OreStripJob> active = ACTIVE_JOBS.get(level.m_46472_());
        if (active == null || active.isEmpty()) {
            return;
        }

        int remainingBudget = BLOCK_SCAN_BUDGET_PER_LEVEL;
        while (remainingBudget > 0 && !active.isEmpty()) {
            OreStripJob job = active.peek();
            // process() hands back whatever budget it did not use, so a finished job's leftover
            // flows on to the next queued job in the same pass.
            remainingBudget = job.process(level, remainingBudget);
            if (!job.isDone()) {
                break;
            }
            active.poll();
            QUEUED_OR_ACTIVE.remove(job.key());
            // A job that ended because its chunk unloaded is not recorded as processed, so the
            // chunk is rescanned from the bottom when it is queued again.
            if (!job.unloaded) {
                PROCESSED_THIS_SESSION.add(job.key());
            }
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        ACTIVE_JOBS.clear();
        WAITING_CHUNKS.clear();
        QUEUED_OR_ACTIVE.clear();
        PROCESSED_THIS_SESSION.clear();
        serverTickCounter = 0;
    }

    private static String createKey(ServerLevel level, ChunkPos chunkPos) {
        return String.valueOf(level.m_46472_().m_135782_()) + "|" + chunkPos.m_45588_();
    }

    /**
     * A scan that can be resumed over one chunk column. y is the innermost axis, then localZ, then
     * localX. With a 384-block height span, a chunk holds 16*16*384 = 98,304 positions, which
     * takes 384 passes of 256 blocks, or 1,920 ticks.
     */
    private static final class OreStripJob {
        private final String key;
        private final ChunkPos chunkPos;
        private final int zone;
        private final int minY;
        private final int maxYExclusive;
        private final BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        private int localX;
        private int localZ;
        private int y;
        private int replacements;
        private boolean done;
        private boolean unloaded;

        private OreStripJob(String key, ChunkPos chunkPos, int zone, int minY, int maxYExclusive) {
            this.key = key;
            this.chunkPos = chunkPos;
            this.zone = zone;
            this.minY = minY;
            this.maxYExclusive = maxYExclusive;
            this.y = minY;
        }

        private String key() {
            return key;
        }

        private boolean isDone() {
            return done;
        }

        private int process(ServerLevel level, int budget) {
            // The chunk is looked up again on each call because the job spans many ticks and the
            // chunk may unload between them.
            LevelChunk chunk = level.m_7726_().m_7131_(chunkPos.f_45578_, chunkPos.f_45579_);
            // If the chunk was unloaded mid-scan the job ends without marking the chunk processed,
            // so it can be queued again once reloaded.
            if (chunk == null) {
                unloaded = true;
                done = true;
                return budget;
            }

            while (budget > 0 && !done) {
                int worldX = chunkPos.m_45604_() + localX;
                int worldZ = chunkPos.m_45605_() + localZ;
                cursor.m_122178_(worldX, y, worldZ);

                BlockState state = chunk.m_8055_(cursor);
                OreProgression ore = OreProgression.classify(state);
                // classify returns null for blocks that are not ores. An ore is replaced only when
                // it is still locked at this job's zone.
                if (ore != null && !ore.isUnlocked(zone)) {
                    level.m_7731_(cursor, OreProgression.replacementFor(state), ORE_REPLACE_FLAGS);
                    replacements++;
                }

                advanceCursor();
                budget--;
            }

            // The chunk is flagged once, after the last position, and only if at least one block
            // was replaced.
            if (done && replacements > 0) {
                chunk.m_8092_(true);
            }

            return budget;
        }

        /**
         * Example with minY -64 and maxYExclusive 320: when y reaches 320 it wraps to -64 and
         * localZ advances. When localZ passes 15 it wraps to 0 and localX advances, and localX
         * reaching 16 ends the job.
         */
        private void advanceCursor() {
            y++;
            if (y < maxYExclusive) {
                return;
            }
            y = minY;
            localZ++;
            if (localZ < 16) {
                return;
            }
            localZ = 0;
            localX++;
            if (localX >= 16) {
                done = true;
            }
        }
    }
}
