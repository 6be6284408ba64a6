/*
 * Gradually turns the terrain of one difficulty zone in a single dimension into purple burnt
 * blocks, spreading the work over server ticks. Chunks reach a per-dimension waiting queue from
 * chunk-load events and from a ring scan around players standing in the zone. Each tick, waiting
 * chunks are promoted to jobs, and jobs are worked column by column under a fixed column budget.
 * Static key sets stop a chunk from being queued twice or converted twice in one server run, and
 * everything is reset when the server stops. Replacement blocks are chosen by tag and block
 * identity, with variants picked by a hash seeded from level.m_7328_() and the position, so a
 * rerun picks the same variant at the same spot.
 */
package com.nortevia.difficulty;

import com.nortevia.registry.ModBlocks;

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
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

@Mod.EventBusSubscriber(modid = "imode", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class Zone6CorruptedBiomeEvents {
    /** Master switch for the Zone 6 corruption conversion. */
    private static final boolean ENABLE_ZONE_6_CORRUPTION = true;

    /**
     * Zone index compared against DifficultyZoneManager.getZone results and passed to its zone
     * start and end distance lookups.
     */
    private static final int ZONE = 5; // Zone 6
    /**
     * serverTickCounter is reset only when the server stops, so this warm-up applies once per
     * server run, not once per player or level.
     */
    private static final int START_DELAY_TICKS = 20;
    /**
     * Chebyshev radius in chunks, so each zone player's scan covers up to a 21x21 square of 441
     * chunks, cut short by the queue-entry cap.
     */
    private static final int PLAYER_SCAN_RADIUS_CHUNKS = 10;

    /**
     * Counted across all players of a level in one tick, not per player.
     */
    private static final int MAX_NEW_QUEUE_ENTRIES_PER_LEVEL_TICK = 48;
    /**
     * Limits only promotion from the waiting queue; jobs are still worked one at a time from the
     * head.
     */
    private static final int MAX_ACTIVE_JOBS_PER_LEVEL = 24;
    /**
     * Equals the 256 columns of one 16x16 chunk, so at most one chunk's worth of columns is
     * converted per tick, possibly split between the end of one job and the start of the next.
     */
    private static final int COLUMN_BUDGET_PER_LEVEL = 256;
    /**
     * Update flags passed to every block write in this class.
     */
    private static final int REPLACE_FLAGS = 50;
    private static final int SNOW_CLEANUP_INTERVAL_TICKS = 80;
    /**
     * Gives a 29x29 square of columns around each player, 14 each side of the centre column.
     */
    private static final int SNOW_CLEANUP_RADIUS_BLOCKS = 14;

    /**
     * FIFO of chunks waiting for a job slot, keyed by dimension.
     */
    private static final Map<ResourceKey<Level>, Queue<ChunkPos>> WAITING_CHUNKS = new HashMap<>();
    /**
     * Jobs are worked from the head, so a job keeps the head until its last column is done.
     */
    private static final Map<ResourceKey<Level>, Queue<BurntChunkJob>> ACTIVE_JOBS = new HashMap<>();
    /**
     * Holds createKey keys for every chunk in either queue; a false result from add is how
     * duplicates are rejected.
     */
    private static final Set<String> QUEUED_OR_ACTIVE = new HashSet<>();
    /**
     * Keys are added only when a job finishes and removed only on server stop, so a converted
     * chunk is never queued again in that run, even after reloading.
     */
    private static final Set<String> PROCESSED_THIS_SESSION = new HashSet<>();
    /**
     * Base names for which pickVariant always returns variant 1.
     */
    private static final Set<String> SINGLE_VARIANT_PURPLE_BURNT_BASES = Set.of(
            "purple_burnt_granite",
            "purple_burnt_andesite",
            "purple_burnt_moss_block",
            "purple_burnt_lapis_ore",
            "purple_burnt_deepslate_lapis_ore",
            "purple_burnt_redstone_ore",
            "purple_burnt_deepslate_redstone_ore",
            "purple_burnt_diamond_ore",
            "purple_burnt_deepslate_diamond_ore",
            "purple_burnt_emerald_ore",
            "purple_burnt_deepslate_emerald_ore",
            "purple_burnt_cobblestone",
            "purple_burnt_wood_planks");

    /**
     * Counts END-phase server ticks since the last server stop.
     */
    private static int serverTickCounter;

    private Zone6CorruptedBiomeEvents() {
    }

    /**
     * The per-tick order matters: chunks found by the scan are promoted and can start converting
     * in the same tick.
     */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (!ENABLE_ZONE_6_CORRUPTION) return;
        if (event.phase != TickEvent.Phase.END) return;

        serverTickCounter++;
        if (serverTickCounter < START_DELAY_TICKS) return;

        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;

        // Only the level whose key equals Level.f_46428_ is handled; every other level is skipped.
        for (ServerLevel level : server.m_129785_()) {
            if (level.m_46472_() != Level.f_46428_) continue;

            enqueueLoadedZone6PlayerChunks(level);
            promoteWaitingChunks(level);
            processActiveJobs(level);

            // The counter is at least 1 by this point, so cleanup first runs at tick 80, then 160,
            // 240 and so on.
            if (serverTickCounter % SNOW_CLEANUP_INTERVAL_TICKS == 0) {
                removeSnowAroundZonePlayers(level);
            }
        }
    }

    /**
     * The player check picks whose surroundings to clean; the per-column zone check below keeps
     * cleanup from crossing the zone's edge when a player stands near it.
     */
    private static void removeSnowAroundZonePlayers(ServerLevel level) {
        for (ServerPlayer player : level.m_6907_()) {
            BlockPos center = player.m_20183_();
            if (DifficultyZoneManager.getZone(level, center) != ZONE) continue;

            for (int dx = -SNOW_CLEANUP_RADIUS_BLOCKS; dx <= SNOW_CLEANUP_RADIUS_BLOCKS; dx++) {
                for (int dz = -SNOW_CLEANUP_RADIUS_BLOCKS; dz <= SNOW_CLEANUP_RADIUS_BLOCKS; dz++) {
                    int x = center.m_123341_() + dx;
                    int z = center.m_123343_() + dz;
                    // Uses the same level-provided Y as burnColumn, so both agree on which columns
                    // belong to the zone.
                    if (DifficultyZoneManager.getZone(level, new BlockPos(x, level.m_5736_(), z)) != ZONE) continue;
                    removeSnowColumnTop(level, x, z);
                }
            }
        }
    }

    /**
     * Checks five blocks, from one above the WORLD_SURFACE height down to three below it, clamped
     * to the level's bounds; for a height of 70 that is y 71 down to 67.
     */
    private static void removeSnowColumnTop(ServerLevel level, int x, int z) {
        int topY = level.m_6924_(Heightmap.Types.WORLD_SURFACE, x, z);
        for (int y = Math.min(topY + 1, level.m_151558_() - 1); y >= Math.max(level.m_141937_(), topY - 3); y--) {
            BlockPos pos = new BlockPos(x, y, z);
            Block block = level.m_8055_(pos).m_60734_();
            if (isSnowBlock(block)) {
                // Same removal state chooseBurntReplacement returns for blocks that burn away.
                level.m_7731_(pos, Blocks.f_50016_.m_49966_(), REPLACE_FLAGS);
            }
        }
    }

    /**
     * Shared by the snow cleanup and by chooseBurntReplacement, so these three blocks are removed
     * by both paths.
     */
    private static boolean isSnowBlock(Block block) {
        return block == Blocks.f_50125_
                || block == Blocks.f_50127_
                || block == Blocks.f_152499_;
    }

    /**
     * Skips non-server levels, other dimensions and chunk objects that are not a LevelChunk.
     */
    @SubscribeEvent
    public static void onChunkLoad(ChunkEvent.Load event) {
        if (!ENABLE_ZONE_6_CORRUPTION) return;
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (level.m_46472_() != Level.f_46428_) return;
        if (!(event.getChunk() instanceof LevelChunk chunk)) return;

        ChunkPos chunkPos = chunk.m_7697_();
        // The zone test is pure geometry on the chunk bounds, so it needs no block data from the
        // chunk.
        if (!isZone6Chunk(level, chunkPos)) return;

        // Uses the same queue as the ring scan; queueChunk keeps a chunk that both paths find from
        // being added twice.
        Queue<ChunkPos> waiting = WAITING_CHUNKS.computeIfAbsent(level.m_46472_(), ignored -> new ArrayDeque<>());
        queueChunk(level, waiting, chunkPos);
    }

    /**
     * The added counter is shared by all players, so once one player's scan fills the cap, the
     * remaining players are skipped for this tick.
     */
    private static void enqueueLoadedZone6PlayerChunks(ServerLevel level) {
        Queue<ChunkPos> waiting = WAITING_CHUNKS.computeIfAbsent(level.m_46472_(), ignored -> new ArrayDeque<>());
        int added = 0;
        for (ServerPlayer player : level.m_6907_()) {
            if (DifficultyZoneManager.getZone(level, player.m_20183_()) != ZONE) continue;
            ChunkPos center = player.m_146902_();
            // Scan outward ring by ring so the nearest chunks are queued first.
            for (int radius = 0; radius <= PLAYER_SCAN_RADIUS_CHUNKS && added < MAX_NEW_QUEUE_ENTRIES_PER_LEVEL_TICK; radius++) {
                for (int dx = -radius; dx <= radius && added < MAX_NEW_QUEUE_ENTRIES_PER_LEVEL_TICK; dx++) {
                    for (int dz = -radius; dz <= radius && added < MAX_NEW_QUEUE_ENTRIES_PER_LEVEL_TICK; dz++) {
                        // Keeps only cells on the ring's border: radius 0 yields just the centre
                        // chunk, radius 1 the 8 around it, radius r the 8r cells at that distance.
                        if (Math.max(Math.abs(dx), Math.abs(dz)) != radius) continue;
                        ChunkPos chunkPos = new ChunkPos(center.f_45578_ + dx, center.f_45579_ + dz);
                        // A null result means the chunk is not loaded, and only loaded chunks are
                        // queued.
                        LevelChunk chunk = level.m_7726_().m_7131_(chunkPos.f_45578_, chunkPos.f_45579_);
                        if (chunk == null) continue;
                        if (!isZone6Chunk(level, chunkPos)) continue;
                        // Only newly queued chunks count, so chunks already waiting, active or
                        // processed do not use up the cap.
                        if (queueChunk(level, waiting, chunkPos)) added++;
                    }
                }
            }
            if (added >= MAX_NEW_QUEUE_ENTRIES_PER_LEVEL_TICK) break;
        }
    }

    /**
     * Adds the key to QUEUED_OR_ACTIVE before the queue, which keeps the rule that every queued or
     * active chunk has its key in that set; returns true only for a new entry.
     */
    private static boolean queueChunk(ServerLevel level, Queue<ChunkPos> waiting, ChunkPos chunkPos) {
        String key = createKey(level, chunkPos);
        if (PROCESSED_THIS_SESSION.contains(key) || !QUEUED_OR_ACTIVE.add(key)) return false;
        waiting.add(chunkPos);
        return true;
    }

    /**
     * Can be true for a chunk that only partly overlaps the zone; burnColumn re-checks each
     * column, so columns outside the zone are left alone.
     */
    private static boolean isZone6Chunk(ServerLevel level, ChunkPos chunkPos) {
        return chunkIntersectsExactZone(level, chunkPos, ZONE);
    }

    /**
     * Chunks can unload or change while waiting, so each one is checked again on promotion; a
     * dropped chunk only loses its queued key, so it can be queued again later.
     */
    private static void promoteWaitingChunks(ServerLevel level) {
        Queue<BurntChunkJob> active = ACTIVE_JOBS.computeIfAbsent(level.m_46472_(), ignored -> new ArrayDeque<>());
        Queue<ChunkPos> waiting = WAITING_CHUNKS.get(level.m_46472_());
        if (waiting == null) return;

        // With 20 active jobs and 10 waiting chunks, at most 4 are promoted this tick, and fewer
        // if some are dropped.
        while (active.size() < MAX_ACTIVE_JOBS_PER_LEVEL && !waiting.isEmpty()) {
            ChunkPos chunkPos = waiting.poll();
            LevelChunk chunk = level.m_7726_().m_7131_(chunkPos.f_45578_, chunkPos.f_45579_);
            if (chunk == null || !isZone6Chunk(level, chunkPos)) {
                QUEUED_OR_ACTIVE.remove(createKey(level, chunkPos));
                continue;
            }

            active.add(new BurntChunkJob(createKey(level, chunkPos), chunkPos));
        }
    }

    /**
     * The budget carries over between jobs: if the head job has 100 columns left, it uses 100, and
     * the remaining 156 start the next job, which then stays at the head.
     */
    private static void processActiveJobs(ServerLevel level) {
        Queue<BurntChunkJob> active = ACTIVE_JOBS.get(level.m_46472_());
        if (active == null || active.isEmpty()) return;

        int remainingBudget = COLUMN_BUDGET_PER_LEVEL;
        while (remainingBudget > 0 && !active.isEmpty()) {
            BurntChunkJob job = active.peek();
            // A job whose chunk has unloaded is dropped without being marked as processed, so the
            // chunk can be queued again when it loads.
            if (level.m_7726_().m_7131_(job.chunkPos.f_45578_, job.chunkPos.f_45579_) == null) {
                active.poll();
                QUEUED_OR_ACTIVE.remove(job.key());
                continue;
            }
            // process returns the unused budget, which is zero whenever the job is still
            // unfinished.
            remainingBudget = job.process(level, remainingBudget);

            if (job.isDone()) {
                active.poll();
                QUEUED_OR_ACTIVE.remove(job.key());
                PROCESSED_THIS_SESSION.add(job.key());
            } else {
                // An unfinished job means the budget is spent; it stays at the head and resumes
                // next tick from its saved localX and localZ.
                break;
            }
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Clearing everything, the counter included, lets a later server run in the same process
        // start fresh, with the warm-up delay and no remembered chunks.
        WAITING_CHUNKS.clear();
        ACTIVE_JOBS.clear();
        QUEUED_OR_ACTIVE.clear();
        PROCESSED_THIS_SESSION.clear();
        serverTickCounter = 0;
    }

    /**
     * Includes the dimension's location so keys from different levels never clash in the shared
     * sets.
     */
    private static String createKey(ServerLevel level, ChunkPos chunkPos) {
        return level.m_46472_().m_135782_() + "|" + chunkPos.m_45588_();
    }

    /**
     * Walks the chunk's 256 columns in rows, with localX changing fastest, and remembers its place
     * between ticks.
     */
    private static final class BurntChunkJob {
        private final String key;
        private final ChunkPos chunkPos;
        private int localX;
        private int localZ;
        private boolean done;

        private BurntChunkJob(String key, ChunkPos chunkPos) {
            this.key = key;
            this.chunkPos = chunkPos;
        }

        /**
         * Each column costs one budget unit, whatever number of blocks it changes.
         */
        private int process(ServerLevel level, int remainingBudget) {
            while (remainingBudget > 0 && !done) {
                int worldX = chunkPos.m_45604_() + localX;
                int worldZ = chunkPos.m_45605_() + localZ;
                burnColumn(level, worldX, worldZ);
                remainingBudget--;
                advance();
            }
            return remainingBudget;
        }

        /**
         * From localX 15, localZ 15, the step gives localX 0, localZ 16, which marks the job done
         * after exactly 256 calls.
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

    /**
     * Converts one column from 40 blocks below the surface to 8 above the highest block, after
     * checking that the column itself lies in the zone.
     */
    private static void burnColumn(ServerLevel level, int x, int z) {
        int surfaceY;
        int minY;
        int maxY;

        BlockPos sample = new BlockPos(x, level.m_5736_(), z);
        if (DifficultyZoneManager.getZone(level, sample) != ZONE) return;

        // Taking the higher of the two heightmaps covers canopies too: ground height 64 and
        // WORLD_SURFACE 76 give surfaceY 63 and topY 75, so y 23 to 83 is scanned.
        surfaceY = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) - 1;
        int worldTopY = level.m_6924_(Heightmap.Types.WORLD_SURFACE, x, z) - 1;
        int topY = Math.max(surfaceY, worldTopY);
        // A column with nothing above the level's lower bound is skipped.
        if (topY < level.m_141937_()) return;

        minY = Math.max(level.m_141937_(), surfaceY - 40);
        maxY = Math.min(topY + 8, level.m_151558_() - 1);

        boolean decorated = false;
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int y = minY; y <= maxY; y++) {
            cursor.m_122178_(x, y, z);
            if (level.m_7702_(cursor) != null) continue;

            BlockState state = level.m_8055_(cursor);
            // A null replacement means the block is kept as it is.
            BlockState replacement = chooseBurntReplacement(level, cursor, state, surfaceY);
            if (replacement == null) continue;

            setIfDifferent(level, cursor, replacement);

            if (y >= surfaceY && !decorated) {
                decorateSurface(level, cursor.m_7494_(), x, z, surfaceY);
                decorated = true;
            }
        }
    }

    /**
     * The order of checks matters: wood-shaped blocks are converted before any fluid check, so a
     * shaped wooden block holding water keeps its shape instead of being drained.
     */
    private static BlockState chooseBurntReplacement(ServerLevel level, BlockPos pos, BlockState state, int surfaceY) {
        Block block = state.m_60734_();
        FluidState fluid = state.m_60819_();

        if (state.m_60795_()) return null;
        // A negative m_60800_ value excludes the state before any other rule runs.
        if (state.m_60800_(level, pos) < 0.0F) return null;

        BlockState burntWoodShape = chooseBurntWoodShapeReplacement(state);
        if (burntWoodShape != null) {
            return burntWoodShape;
        }

        // Water is drained; lava and other fluids are left alone.
        if (fluid.m_205070_(FluidTags.f_13131_) || block == Blocks.f_49990_) {
            return Blocks.f_50016_.m_49966_();
        }
        // Any other non-empty fluid and the block f_49991_ are kept, so they are never treated as
        // burnable.
        if (!fluid.m_76178_() || block == Blocks.f_49991_) {
            return null;
        }
        if (isSnowBlock(block) || shouldBurnAway(block)) {
            return Blocks.f_50016_.m_49966_();
        }
        // Roughly one in ten 4x4x4 leaf cells is kept as purple burnt leaves; the rest is removed.
        if (isTreeLeafBlock(block)) {
            return shouldKeepBurntTreeLeaves(level, pos)
                    ? state(level, pos, "purple_burnt_leaves")
                    : Blocks.f_50016_.m_49966_();
        }

        // Blocks without a mapped name stay unchanged.
        String replacement = replacementName(block);
        return replacement == null ? null : state(level, pos, replacement);
    }

    /**
     * Tags are tested in a fixed order and the first match wins, so a state in several of these
     * tags becomes the first matching shape.
     */
    private static BlockState chooseBurntWoodShapeReplacement(BlockState state) {
        if (state.m_204336_(BlockTags.f_13096_)) {
            return copySharedProperties(state, ModBlocks.PURPLE_BURNT_WOOD_STAIRS.get().m_49966_());
        }
        if (state.m_204336_(BlockTags.f_13098_)) {
            return copySharedProperties(state, ModBlocks.PURPLE_BURNT_WOOD_FENCE.get().m_49966_());
        }
        if (state.m_204336_(BlockTags.f_13055_)) {
            return copySharedProperties(state, ModBlocks.PURPLE_BURNT_WOOD_FENCE_GATE.get().m_49966_());
        }
        if (state.m_204336_(BlockTags.f_13095_)) {
            return copySharedProperties(state, ModBlocks.PURPLE_BURNT_WOOD_DOOR.get().m_49966_());
        }
        if (state.m_204336_(BlockTags.f_13100_)) {
            return copySharedProperties(state, ModBlocks.PURPLE_BURNT_WOOD_PRESSURE_PLATE.get().m_49966_());
        }
        if (state.m_204336_(BlockTags.f_13092_)) {
            return copySharedProperties(state, ModBlocks.PURPLE_BURNT_WOOD_BUTTON.get().m_49966_());
        }
        if (state.m_204336_(BlockTags.f_13102_)) {
            return copySharedProperties(state, ModBlocks.PURPLE_BURNT_WOOD_TRAPDOOR.get().m_49966_());
        }
        return null;
    }

    /**
     * Copies every property the target also has, such as orientation, then forces f_61362_ to
     * false when the target has it.
     */
    private static BlockState copySharedProperties(BlockState source, BlockState target) {
        BlockState result = target;
        for (net.minecraft.world.level.block.state.properties.Property<?> property : source.m_61147_()) {
            if (result.m_61138_(property)) {
                result = copyProperty(source, result, property);
            }
        }

        if (result.m_61138_(BlockStateProperties.f_61362_)) {
            result = result.m_61124_(BlockStateProperties.f_61362_, false);
        }

        return result;
    }

    /**
     * The type parameter ties the value's type to the property's type, so m_61124_ can accept a
     * property taken from a wildcard list.
     */
    private static <T extends Comparable<T>> BlockState copyProperty(BlockState source, BlockState target,
            net.minecraft.world.level.block.state.properties.Property<T> property) {
        return target.m_61124_(property, source.m_61143_(property));
    }

    /**
     * Blocks listed here are replaced with the removal state rather than a burnt block.
     */
    private static boolean shouldBurnAway(Block block) {
        return block == Blocks.f_50034_
                || block == Blocks.f_50359_
                || block == Blocks.f_50035_
                || block == Blocks.f_50360_
                || block == Blocks.f_50036_
                || block == Blocks.f_50191_
                || block == Blocks.f_50196_
                || block == Blocks.f_50072_
                || block == Blocks.f_50073_
                || block == Blocks.f_50746_
                || block == Blocks.f_50747_
                || block == Blocks.f_50748_
                || block == Blocks.f_50749_
                || block == Blocks.f_50750_
                || block == Blocks.f_50751_
                || block == Blocks.f_271334_
                || block == Blocks.f_220831_
                || block == Blocks.f_152541_
                || block == Blocks.f_152542_
                || block == Blocks.f_50037_
                || block == Blocks.f_50038_
                || block == Blocks.f_50575_
                || block == Blocks.f_50576_
                || block == Blocks.f_50567_;
    }

    /**
     * Checked before replacementName, so these blocks never get a name mapping.
     */
    private static boolean isTreeLeafBlock(Block block) {
        return block == Blocks.f_50050_
                || block == Blocks.f_50051_
                || block == Blocks.f_50052_
                || block == Blocks.f_50053_
                || block == Blocks.f_50054_
                || block == Blocks.f_50055_
                || block == Blocks.f_220838_
                || block == Blocks.f_271115_
                || block == Blocks.f_152470_
                || block == Blocks.f_152471_;
    }

    /**
     * floorDiv keeps cells aligned for negative coordinates: x = -1 and x = -4 both fall in cell
     * -1, and x = -5 in cell -2.
     */
    private static boolean shouldKeepBurntTreeLeaves(ServerLevel level, BlockPos leafPos) {
        // Hash 4x4x4 cells so whole clusters of leaves are kept or removed together.
        long treeHash = mix64(level.m_7328_()
                ^ ((long) Math.floorDiv(leafPos.m_123341_(), 4) * -3335678366873096957L)
                ^ ((long) Math.floorDiv(leafPos.m_123342_(), 4) * -8306560040656073257L)
                ^ ((long) Math.floorDiv(leafPos.m_123343_(), 4) * -6068174398545744893L));
        // floorMod keeps the result in 0 to 9 even for negative hashes, so about one cell in ten
        // is kept.
        return Math.floorMod(treeHash, 10) == 0;
    }

    /**
     * Several vanilla blocks share one base name; any block not listed returns null and is left
     * unchanged.
     */
    private static String replacementName(Block block) {
        if (block == Blocks.f_49997_) return "purple_burnt_coal_ore";
        if (block == Blocks.f_152469_) return "purple_burnt_deepslate_coal_ore";
        if (block == Blocks.f_49996_) return "purple_burnt_iron_ore";
        if (block == Blocks.f_152468_) return "purple_burnt_deepslate_iron_ore";
        if (block == Blocks.f_152505_) return "purple_burnt_copper_ore";
        if (block == Blocks.f_152506_) return "purple_burnt_deepslate_copper_ore";
        if (block == Blocks.f_49995_ || block == Blocks.f_49998_) return "purple_burnt_gold_ore";
        if (block == Blocks.f_152467_) return "purple_burnt_deepslate_gold_ore";
        if (block == Blocks.f_50059_) return "purple_burnt_lapis_ore";
        if (block == Blocks.f_152472_) return "purple_burnt_deepslate_lapis_ore";
        if (block == Blocks.f_50173_) return "purple_burnt_redstone_ore";
        if (block == Blocks.f_152473_) return "purple_burnt_deepslate_redstone_ore";
        if (block == Blocks.f_50089_) return "purple_burnt_diamond_ore";
        if (block == Blocks.f_152474_) return "purple_burnt_deepslate_diamond_ore";
        if (block == Blocks.f_50264_) return "purple_burnt_emerald_ore";
        if (block == Blocks.f_152479_) return "purple_burnt_deepslate_emerald_ore";

        if (block == Blocks.f_50440_ || block == Blocks.f_50195_ || block == Blocks.f_50599_) {
            return "purple_burnt_grass";
        }
        if (block == Blocks.f_50129_) return "purple_burnt_clay";
        if (block == Blocks.f_49992_ || block == Blocks.f_49993_ || block == Blocks.f_271439_) {
            return "purple_burnt_sand";
        }
        if (block == Blocks.f_49994_ || block == Blocks.f_276445_) return "purple_burnt_gravel";
        if (block == Blocks.f_50493_
                || block == Blocks.f_50546_
                || block == Blocks.f_152549_
                || block == Blocks.f_50093_
                || block == Blocks.f_220864_
                || block == Blocks.f_220843_) {
            return "purple_burnt_dirt";
        }
        if (block == Blocks.f_152550_ || block == Blocks.f_152551_) {
            return "purple_burnt_deepslate";
        }
        if (block == Blocks.f_50652_ || block == Blocks.f_50079_) {
            return "purple_burnt_cobblestone";
        }
        if (block == Blocks.f_50334_) {
            return "purple_burnt_andesite";
        }
        if (block == Blocks.f_50122_) {
            return "purple_burnt_granite";
        }
        if (block == Blocks.f_50228_) {
            return "purple_burnt_diorite";
        }
        if (block == Blocks.f_152497_) {
            return "purple_burnt_calcite";
        }
        if (block == Blocks.f_152544_ || block == Blocks.f_152543_) {
            return "purple_burnt_moss_block";
        }

        if (block == Blocks.f_50069_
                || block == Blocks.f_152496_
                || block == Blocks.f_152537_
                || block == Blocks.f_50062_
                || block == Blocks.f_50394_) {
            return "purple_burnt_stone";
        }

        if (block == Blocks.f_50705_
                || block == Blocks.f_50741_
                || block == Blocks.f_50742_
                || block == Blocks.f_50743_
                || block == Blocks.f_50744_
                || block == Blocks.f_50745_
                || block == Blocks.f_220865_
                || block == Blocks.f_271304_
                || block == Blocks.f_244477_
                || block == Blocks.f_50655_
                || block == Blocks.f_50656_) {
            return "purple_burnt_wood_planks";
        }

        if (block == Blocks.f_49999_
                || block == Blocks.f_50010_
                || block == Blocks.f_50011_
                || block == Blocks.f_50044_
                || block == Blocks.f_50000_
                || block == Blocks.f_50005_
                || block == Blocks.f_50012_
                || block == Blocks.f_50045_
                || block == Blocks.f_50001_
                || block == Blocks.f_50006_
                || block == Blocks.f_50013_
                || block == Blocks.f_50046_
                || block == Blocks.f_50002_
                || block == Blocks.f_50007_
                || block == Blocks.f_50014_
                || block == Blocks.f_50047_
                || block == Blocks.f_50003_
                || block == Blocks.f_50008_
                || block == Blocks.f_50015_
                || block == Blocks.f_50048_
                || block == Blocks.f_50004_
                || block == Blocks.f_50009_
                || block == Blocks.f_50043_
                || block == Blocks.f_50049_
                || block == Blocks.f_220832_
                || block == Blocks.f_220835_
                || block == Blocks.f_220836_
                || block == Blocks.f_220837_
                || block == Blocks.f_271170_
                || block == Blocks.f_271326_
                || block == Blocks.f_271348_
                || block == Blocks.f_271145_
                || block == Blocks.f_256831_
                || block == Blocks.f_256740_
                || block == Blocks.f_50130_
                || block == Blocks.f_50128_) {
            return "purple_burnt_log";
        }

        return null;
    }

    private static void decorateSurface(ServerLevel level, BlockPos airPos, int x, int z, int surfaceY) {
        // No surface decoration is placed.
    }

    /**
     * Treats the zone as a ring around the position from level.m_220360_(): the chunk qualifies if
     * its farthest corner reaches the ring's start and its nearest point lies within the ring's
     * end, all in squared distances so no square root is needed.
     */
    private static boolean chunkIntersectsExactZone(ServerLevel level, ChunkPos chunkPos, int zone) {
        BlockPos spawn = level.m_220360_();
        int minX = chunkPos.m_45604_();
        int minZ = chunkPos.m_45605_();
        int maxX = chunkPos.m_45608_();
        int maxZ = chunkPos.m_45609_();

        double minDistanceSquared = distanceSquaredToRectangle(spawn.m_123341_(), spawn.m_123343_(), minX, minZ, maxX, maxZ);
        double maxDistanceSquared = Math.max(Math.max(
                distanceSquared(spawn.m_123341_(), spawn.m_123343_(), minX, minZ),
                distanceSquared(spawn.m_123341_(), spawn.m_123343_(), maxX, minZ)),
                Math.max(distanceSquared(spawn.m_123341_(), spawn.m_123343_(), minX, maxZ),
                        distanceSquared(spawn.m_123341_(), spawn.m_123343_(), maxX, maxZ)));

        double zoneStart = DifficultyZoneManager.zoneStartDistance(zone);
        double zoneEnd = DifficultyZoneManager.zoneEndDistance(zone);

        // With a start of 1000 and an end of 2000, a chunk whose nearest point is 1990 away and
        // farthest corner 2013 away qualifies.
        return maxDistanceSquared >= zoneStart * zoneStart
                && minDistanceSquared <= zoneEnd * zoneEnd;
    }

    /**
     * Clamps each axis to the rectangle, so a point inside it gives 0; from (0,0) to x 16..31, z
     * -5..10 the result is 16² + 0² = 256.
     */
    private static double distanceSquaredToRectangle(int x, int z, int minX, int minZ, int maxX, int maxZ) {
        double dx = 0.0D;
        if (x < minX) {
            dx = minX - x;
        } else if (x > maxX) {
            dx = x - maxX;
        }

        double dz = 0.0D;
        if (z < minZ) {
            dz = minZ - z;
        } else if (z > maxZ) {
            dz = z - maxZ;
        }

        return dx * dx + dz * dz;
    }

    private static double distanceSquared(int x0, int z0, int x1, int z1) {
        double dx = x1 - x0;
        double dz = z1 - z0;
        return dx * dx + dz * dz;
    }

    /**
     * Passes the base name and variant to ModBlocks.purpleBurntBiomeBlock and uses that block's
     * default state.
     */
    private static BlockState state(ServerLevel level, BlockPos pos, String baseName) {
        int variant = pickVariant(level, pos, baseName);
        return ModBlocks.purpleBurntBiomeBlock(baseName, variant).get().m_49966_();
    }

    /**
     * The variant depends only on the seed value, the position and the base name, so the same
     * block at the same spot always gets the same variant, while different names at one spot roll
     * independently.
     */
    private static int pickVariant(ServerLevel level, BlockPos pos, String baseName) {
        long hash = mix64(level.m_7328_()
                ^ ((long) pos.m_123341_() * -7046029254386353131L)
                ^ ((long) pos.m_123342_() * -4658895280553007687L)
                ^ ((long) pos.m_123343_() * -7723592293110705685L)
                ^ ((long) baseName.hashCode() * -2960836687051489901L));
        int roll = Math.floorMod(hash, 100);

        if (SINGLE_VARIANT_PURPLE_BURNT_BASES.contains(baseName)) return 1;

        if ("purple_burnt_leaves".equals(baseName)) {
            // Rolls 0-44 give 1, 45-89 give 2, 90-94 give 3 and 95-99 give 4, a split of 45/45/5/5
            // percent.
            if (roll < 45) return 1;
            if (roll < 90) return 2;
            if (roll < 95) return 3;
            return 4;
        }

        if ("purple_burnt_stone".equals(baseName)) {
            // A 48/44/5/3 percent split over variants 1 to 4.
            if (roll < 48) return 1;
            if (roll < 92) return 2;
            if (roll < 97) return 3;
            return 4;
        }

        // Other names take bits from higher in the hash, giving an even spread over variants 1 to
        // 4.
        return 1 + Math.floorMod(hash >>> 17, 4);
    }

    /**
     * Xor-shift and multiply rounds spread every input bit over the whole output, so neighbouring
     * coordinates give unrelated hashes.
     */
    private static long mix64(long value) {
        value ^= value >>> 30;
        value *= -4658895280553007687L;
        value ^= value >>> 27;
        value *= -7723592293110705685L;
        value ^= value >>> 31;
        return value;
    }

    private static void setIfDifferent(ServerLevel level, BlockPos pos, BlockState replacement) {
        BlockState oldState = level.m_8055_(pos);
        // Compares only the block, not its full state, so a spot that already holds the
        // replacement block, even with different properties, is not rewritten and triggers no
        // update.
        if (!oldState.m_60713_(replacement.m_60734_())) {
            level.m_7731_(pos, replacement, REPLACE_FLAGS);
        }
    }

}
