/*
 * Rewrites the blocks near the surface of chunks in difficulty zone 7 in three budgeted stages
 * that share static per-dimension state. enqueueLoadedPlayerChunks scans square rings around each
 * zone-7 player and adds chunk positions to WAITING_CHUNKS. promoteWaitingChunks then moves them
 * into ACTIVE_JOBS, and processActiveJobs lets each DarkForestChunkJob walk its 256 columns
 * through darkenColumn until a shared column budget runs out. String keys in QUEUED_OR_ACTIVE stop
 * a chunk being queued twice, and PROCESSED_THIS_SESSION stops finished chunks being redone until
 * onServerStopped clears all of this state.
 */
package com.nortevia.difficulty;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

// ==========================================
// ZONE 7 DARK FOREST BIOME TRANSFORMER
// ==========================================

@Mod.EventBusSubscriber(modid = "imode", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class Zone7DarkForestBiomeEvents {

    private static final boolean ENABLED = false;
    /**
     * The zone number that every zone check in this class compares the result of
     * DifficultyZoneManager.getZone against.
     */
    private static final int ZONE = 7;

    private static final int START_DELAY_TICKS = 20;
    /**
     * Ring radius of the scan around each player; a radius of 10 covers a 21 by 21 square of 441
     * chunks, though the per-call entry cap usually stops the scan sooner.
     */
    private static final int PLAYER_SCAN_RADIUS_CHUNKS = 10;

    /**
     * Cap on chunks newly queued per call across all players of one level; once 40 have been
     * added, the ring loops exit at once for every remaining player too.
     */
    private static final int MAX_NEW_QUEUE_ENTRIES_PER_LEVEL_TICK = 40;
    private static final int MAX_ACTIVE_JOBS_PER_LEVEL = 18;
    /**
     * Columns converted per pass for one level; 512 equals two full 16 by 16 chunks.
     */
    private static final int COLUMN_BUDGET_PER_LEVEL = 512;

    private static final int REPLACE_FLAGS = 48;

    /**
     * Per-dimension FIFO queues keyed by the level's key; chunks wait here until
     * promoteWaitingChunks moves them into ACTIVE_JOBS.
     */
    private static final Map<ResourceKey<Level>, Queue<ChunkPos>> WAITING_CHUNKS = new HashMap<>();
    private static final Map<ResourceKey<Level>, Queue<DarkForestChunkJob>> ACTIVE_JOBS = new HashMap<>();

    /**
     * Keys from createKey for chunks currently in either queue; queueChunk uses them as the
     * duplicate guard, and they are released whenever a chunk leaves the pipeline.
     */
    private static final Set<String> QUEUED_OR_ACTIVE = new HashSet<>();
    /**
     * Keys of chunks whose job finished all 256 columns; queueChunk rejects these until the set is
     * cleared on server stop.
     */
    private static final Set<String> PROCESSED_THIS_SESSION = new HashSet<>();

    private static int serverTickCounter;

    private Zone7DarkForestBiomeEvents() {
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // This module is present but inert.
    }

    @SubscribeEvent
    public static void onChunkLoad(ChunkEvent.Load event) {
        // Chunk-load conversion is disabled.
    }

    /**
     * Walks outward ring by ring from each zone-7 player's chunk so nearer chunks are queued
     * first; ring 0 is the player's own chunk, and ring r visits only cells whose larger offset
     * equals r, so ring 1 gives the 8 neighbours.
     */
    private static void enqueueLoadedPlayerChunks(ServerLevel level) {
        Queue<ChunkPos> waiting = WAITING_CHUNKS.computeIfAbsent(level.m_46472_(), ignored -> new ArrayDeque<>());
        int queued = 0;

        for (ServerPlayer player : level.m_6907_()) {
            if (DifficultyZoneManager.getZone(level, player.m_20183_()) != ZONE) {
                continue;
            }

            ChunkPos center = player.m_146902_();

            for (int ring = 0; ring <= PLAYER_SCAN_RADIUS_CHUNKS
                    && queued < MAX_NEW_QUEUE_ENTRIES_PER_LEVEL_TICK; ring++) {
                for (int dx = -ring; dx <= ring && queued < MAX_NEW_QUEUE_ENTRIES_PER_LEVEL_TICK; dx++) {
                    for (int dz = -ring; dz <= ring && queued < MAX_NEW_QUEUE_ENTRIES_PER_LEVEL_TICK; dz++) {
                        // The dx and dz loops span the whole square, so this keeps only its
                        // border; without it, inner chunks would be revisited on every larger
                        // ring.
                        if (Math.max(Math.abs(dx), Math.abs(dz)) != ring) {
                            continue;
                        }

                        ChunkPos chunkPos = new ChunkPos(center.f_45578_ + dx, center.f_45579_ + dz);

                        if (!(level.m_7726_().m_7131_(chunkPos.f_45578_, chunkPos.f_45579_) != null)) {
                            continue; // Only convert chunks that already exist in memory; do not force world generation.
                        }

                        if (!isZoneChunk(level, chunkPos)) {
                            continue;
                        }

                        // Only chunks that are actually added count toward the cap, so chunks
                        // already known do not use it up.
                        if (queueChunk(level, waiting, chunkPos)) {
                            queued++;
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns true only when the chunk was newly added and rejects a finished chunk or one already
     * queued or active; the add call doubles as the membership test, so the key is reserved in the
     * same step.
     */
    private static boolean queueChunk(ServerLevel level, Queue<ChunkPos> waiting, ChunkPos chunkPos) {
        String key = createKey(level, chunkPos);

        if (PROCESSED_THIS_SESSION.contains(key) || !QUEUED_OR_ACTIVE.add(key)) {
            return false;
        }

        waiting.add(chunkPos);
        return true;
    }

    /**
     * Counts a chunk as in the zone if its centre column or any of its four corner columns is,
     * each sampled at the Y from level.m_5736_(), so chunks straddling a zone border are included.
     */
    private static boolean isZoneChunk(ServerLevel level, ChunkPos chunkPos) {
        int minX = chunkPos.m_45604_();
        int minZ = chunkPos.m_45605_();
        int maxX = chunkPos.m_45608_();
        int maxZ = chunkPos.m_45609_();
        int y = level.m_5736_();

        return DifficultyZoneManager.getZone(level, new BlockPos(minX + 8, y, minZ + 8)) == ZONE
                || DifficultyZoneManager.getZone(level, new BlockPos(minX, y, minZ)) == ZONE
                || DifficultyZoneManager.getZone(level, new BlockPos(maxX, y, minZ)) == ZONE
                || DifficultyZoneManager.getZone(level, new BlockPos(minX, y, maxZ)) == ZONE
                || DifficultyZoneManager.getZone(level, new BlockPos(maxX, y, maxZ)) == ZONE;
    }

    /**
     * Fills the active queue up to 18 jobs in FIFO order; a waiting chunk that fails the same
     * presence check used when queueing, or is no longer in the zone, is dropped and its key
     * released so it can be queued again later.
     */
    private static void promoteWaitingChunks(ServerLevel level) {
        Queue<DarkForestChunkJob> active = ACTIVE_JOBS.computeIfAbsent(level.m_46472_(), ignored -> new ArrayDeque<>());
        Queue<ChunkPos> waiting = WAITING_CHUNKS.get(level.m_46472_());

        if (waiting == null) {
            return;
        }

        while (active.size() < MAX_ACTIVE_JOBS_PER_LEVEL && !waiting.isEmpty()) {
            ChunkPos chunkPos = waiting.poll();

            if (level.m_7726_().m_7131_(chunkPos.f_45578_, chunkPos.f_45579_) == null
                    || !isZoneChunk(level, chunkPos)) {
                QUEUED_OR_ACTIVE.remove(createKey(level, chunkPos));
                continue;
            }

            active.add(new DarkForestChunkJob(createKey(level, chunkPos), chunkPos));
        }
    }

    /**
     * Spends one budget of 512 columns on the job at the head of the queue and moves on only after
     * that job completes; an unfinished job keeps its place and resumes from its saved column on
     * the next pass.
     */
    private static void processActiveJobs(ServerLevel level) {
        Queue<DarkForestChunkJob> active = ACTIVE_JOBS.get(level.m_46472_());

        if (active == null || active.isEmpty()) {
            return;
        }

        int remainingBudget = COLUMN_BUDGET_PER_LEVEL;

        while (remainingBudget > 0 && !active.isEmpty()) {
            DarkForestChunkJob job = active.peek();
            // A job whose chunk has unloaded is dropped without being marked as processed, so the
            // chunk can be queued again when it loads.
            if (level.m_7726_().m_7131_(job.chunkPos.f_45578_, job.chunkPos.f_45579_) == null) {
                active.poll();
                QUEUED_OR_ACTIVE.remove(job.key());
                continue;
            }

            // process returns the unspent budget, so spare columns carry over to the next job: a
            // fresh job uses 256 of 512, leaving 256 for the following job in the same pass.
            remainingBudget = job.process(level, remainingBudget);

            if (!job.isDone()) {
                // An unfinished job means the budget is spent, so the loop stops here rather than
                // starting later jobs.
                break;
            }

            active.poll();
            QUEUED_OR_ACTIVE.remove(job.key());
            PROCESSED_THIS_SESSION.add(job.key());
        }
    }

    /**
     * Converts one column in a band from 12 blocks below to 10 above surfaceY, clamped to the
     * level's height limits; a heightmap value of 70 gives surfaceY 69 and the band 57 to 79. Each
     * column is zone-checked on its own because chunk selection sampled only five points.
     */
    private static void darkenColumn(ServerLevel level, int x, int z) {
        BlockPos columnProbe = new BlockPos(x, level.m_5736_(), z);

        if (DifficultyZoneManager.getZone(level, columnProbe) != ZONE) {
            return;
        }

        // The value read from the heightmap is taken minus one, so surfaceY sits one block lower.
        int surfaceY = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) - 1;

        // A surface below the level's lowest Y leaves no band to convert.
        if (surfaceY < level.m_141937_()) {
            return;
        }

        int minY = Math.max(level.m_141937_(), surfaceY - 12);
        int maxY = Math.min(surfaceY + 10, level.m_151558_() - 1);

        boolean decorated = false;

        for (int y = minY; y <= maxY; y++) {
            BlockPos pos = new BlockPos(x, y, z);

            if (level.m_7702_(pos) != null) {
                continue; // Never rewrite tiles, chests, spawners, or other block-entity data.
            }

            BlockState current = level.m_8055_(pos);
            BlockState replacement = chooseDarkForestReplacement(current, y, surfaceY, x, z);

            if (replacement == null) {
                continue;
            }

            setIfDifferent(level, pos, replacement);

            // Only the first replaced block at or above surfaceY gets a decoration on the position
            // above it, so each column receives at most one.
            if (y >= surfaceY && !decorated) {
                decorateSurface(level, pos.m_7494_(), x, z, surfaceY);
                decorated = true;
            }
        }
    }

    /**
     * Returns the replacement state, or null to keep the block; air is always kept. The first
     * group becomes Blocks.f_50599_ at or above surfaceY and Blocks.f_152549_ below it, the second
     * group becomes Blocks.f_50004_, every LeavesBlock becomes Blocks.f_50055_, and the last group
     * is split by position.
     */
    private static BlockState chooseDarkForestReplacement(BlockState state, int y, int surfaceY, int x, int z) {
        Block block = state.m_60734_();

        if (state.m_60795_()) {
            return null;
        }

        if (block == Blocks.f_50440_
                || block == Blocks.f_50493_
                || block == Blocks.f_50546_
                || block == Blocks.f_152549_
                || block == Blocks.f_50195_
                || block == Blocks.f_152544_
                || block == Blocks.f_220864_
                || block == Blocks.f_220843_
                || block == Blocks.f_50093_) {
            return y >= surfaceY ? Blocks.f_50599_.m_49966_() : Blocks.f_152549_.m_49966_();
        }

        if (block == Blocks.f_49999_
                || block == Blocks.f_50000_
                || block == Blocks.f_50001_
                || block == Blocks.f_50002_
                || block == Blocks.f_50003_
                || block == Blocks.f_220832_
                || block == Blocks.f_271170_
                || block == Blocks.f_50011_
                || block == Blocks.f_50012_
                || block == Blocks.f_50013_
                || block == Blocks.f_50014_
                || block == Blocks.f_50015_
                || block == Blocks.f_220836_
                || block == Blocks.f_271348_) {
            return Blocks.f_50004_.m_49966_();
        }

        if (block instanceof LeavesBlock) {
            return Blocks.f_50055_.m_49966_();
        }

        // Position rule worked through: x=1, z=2, y=0 gives 31+34+0=65 and 65 mod 3 = 2, so
        // Blocks.f_50016_ is chosen; floorMod keeps negative coordinates in the range 0 to 2.
        if (block == Blocks.f_50034_
                || block == Blocks.f_50359_
                || block == Blocks.f_50035_
                || block == Blocks.f_50360_) {
            // Deterministic per-position choice between the two results.
            return Math.floorMod(x * 31 + z * 17 + y, 3) == 0 ? Blocks.f_50035_.m_49966_() : Blocks.f_50016_.m_49966_();
        }

        return null;
    }

    /**
     * Places at most one decoration on an air position from a fixed hash of the column, so reruns
     * pick the same block; rolls 0-5, 6-9, 10-15 and 16-18 choose the four states, and rolls 19-99
     * leave the spot empty.
     */
    private static void decorateSurface(ServerLevel level, BlockPos airPos, int x, int z, int surfaceY) {
        if (!level.m_8055_(airPos).m_60795_()) {
            return;
        }

        // The multiplications can overflow int but still give a repeatable value, and floorMod
        // keeps the roll within 0 to 99 even when the product is negative.
        int roll = Math.floorMod(x * 341873128 + z * 132897987 + surfaceY * 31, 100);

        BlockState decoration = null;

        if (roll < 6) {
            decoration = Blocks.f_50072_.m_49966_();
        } else if (roll < 10) {
            decoration = Blocks.f_50073_.m_49966_();
        } else if (roll < 16) {
            decoration = Blocks.f_50035_.m_49966_();
        } else if (roll < 19) {
            decoration = Blocks.f_50036_.m_49966_();
        }

        if (decoration != null) {
            setIfDifferent(level, airPos, decoration);
        }
    }

    /**
     * Compares only the block, not the full state, so a position already holding that block with
     * other properties is left unchanged.
     */
    private static void setIfDifferent(ServerLevel level, BlockPos pos, BlockState replacement) {
        if (!level.m_8055_(pos).m_60713_(replacement.m_60734_())) {
            level.m_7731_(pos, replacement, REPLACE_FLAGS);
        }
    }

    /**
     * queueChunk, promoteWaitingChunks and the job removal paths all build keys with this method,
     * so each removal matches the entry that was added.
     */
    private static String createKey(ServerLevel level, ChunkPos chunkPos) {
        return level.m_46472_().m_135782_() + "|" + chunkPos.m_45588_();
    }

    /**
     * Clears both queue maps and both key sets, so the next server start begins with nothing
     * queued and no chunk counted as processed.
     */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        WAITING_CHUNKS.clear();
        ACTIVE_JOBS.clear();
        QUEUED_OR_ACTIVE.clear();
        PROCESSED_THIS_SESSION.clear();
        serverTickCounter = 0;
    }

    /**
     * Resumable cursor over one chunk's 256 columns in which localX advances fastest, so a job can
     * pause mid-chunk when the budget ends and continue on a later pass.
     */
    private static final class DarkForestChunkJob {
        private final String key;
        private final ChunkPos chunkPos;
        private int localX;
        private int localZ;
        private boolean done;

        private DarkForestChunkJob(String key, ChunkPos chunkPos) {
            this.key = key;
            this.chunkPos = chunkPos;
        }

        /**
         * Converts columns until the budget or the chunk runs out and returns the unused budget;
         * each column costs one unit whether or not anything in it changed.
         */
        private int process(ServerLevel level, int remainingBudget) {
            while (remainingBudget > 0 && !done) {
                int x = chunkPos.m_45604_() + localX;
                int z = chunkPos.m_45605_() + localZ;

                darkenColumn(level, x, z);

                remainingBudget--;
                advance();
            }

            return remainingBudget;
        }

        /**
         * Moving from localX 15 and localZ 15 gives localX 0 and localZ 16, which marks the job
         * done after its 256th column.
         */
        private void advance() {
            localX++;

            if (localX >= 16) {
                localX = 0;
                localZ++;
            }

            if (localZ >= 16) {
                done = true;
            }
        }

        private boolean isDone() {
            return done;
        }

        private String key() {
            return key;
        }
    }
}
