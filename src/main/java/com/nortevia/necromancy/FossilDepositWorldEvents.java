/*
 * Places clusters of fossil deposit blocks into chunks of three dimensions after those chunks
 * load, and spreads the work across server ticks. Chunk loads hand chunk positions to the
 * per-level FossilGenerationData. On every second end-of-tick phase, the server tick drains that
 * queue for each dimension under fixed budgets. Each drained entry flows through process,
 * generateAndFinalize and tryPlaceClusters, which seeds a random source from the chunk and round,
 * probes for a host position by dimension, then grows each cluster breadth-first through matching
 * host blocks before writing them. The only mutable state here is the static tick counter; queue
 * state lives in FossilGenerationData.
 */
package com.nortevia.necromancy;

import com.nortevia.block.FossilDepositBlock;
import com.nortevia.config.IModeFeatures;
import com.nortevia.registry.ModBlocks;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Queue;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

@Mod.EventBusSubscriber(modid = "imode", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class FossilDepositWorldEvents {
    /**
     * Queue draining runs only on ticks where the counter is a multiple of this, so with 2 it runs
     * every other server tick.
     */
    private static final int PROCESS_INTERVAL_TICKS = 2;
    /**
     * Budget of chunks per dimension per interval that actually received blocks; chunks that place
     * nothing do not count against it.
     */
    private static final int CHUNKS_PER_INTERVAL_PER_DIMENSION = 12;
    /**
     * Hard cap on entries polled per dimension per interval, so failing entries cannot keep the
     * loop going; at most 48 are polled even if none generate.
     */
    private static final int MAX_QUEUE_ENTRIES_EXAMINED_PER_DIMENSION = 48;
    /**
     * Number of times an entry may find its chunk missing before it goes to deferUntilNextLoad
     * instead of being requeued.
     */
    private static final int MAX_READY_RETRIES = 40;
    /**
     * Extra rounds for a chunk that placed zero blocks; the round number also feeds the seed, so
     * each round rolls differently.
     */
    private static final int MAX_GENERATION_RETRIES = 4;

    /**
     * Per-dimension gate: a chunk proceeds only when a draw below this is zero, so a value of 1
     * lets every chunk through.
     */
    private static final int OVERWORLD_CHANCE_DENOMINATOR = 1;
    private static final int NETHER_CHANCE_DENOMINATOR = 1;
    private static final int END_CHANCE_DENOMINATOR = 1;

    /**
     * Cluster slots per chunk are this plus up to two bonus slots, giving 4 to 6.
     */
    private static final int GUARANTEED_CLUSTERS_PER_CHUNK = 4;
    private static final int FIRST_EXTRA_CLUSTER_CHANCE_DENOMINATOR = 2;
    private static final int SECOND_EXTRA_CLUSTER_CHANCE_DENOMINATOR = 4;
    /**
     * One ordinary cluster in this many becomes a mass burial with a larger target size and
     * radius.
     */
    private static final int MASS_BURIAL_DENOMINATOR = 5;
    /**
     * Ordinary target size is MIN plus a draw below VARIANCE: 14 to 28 blocks for normal clusters,
     * 32 to 56 for mass burials.
     */
    private static final int NORMAL_CLUSTER_MIN = 14;
    private static final int NORMAL_CLUSTER_VARIANCE = 15;
    private static final int MASS_CLUSTER_MIN = 32;
    private static final int MASS_CLUSTER_VARIANCE = 25;
    /**
     * An ordinary cluster smaller than this triggers another candidate try for the same slot; its
     * blocks are still kept and counted.
     */
    private static final int MIN_ACCEPTABLE_ORDINARY_CLUSTER = 8;
    /**
     * Candidate tries per cluster slot; a null candidate also uses up a try.
     */
    private static final int CANDIDATE_RETRIES_PER_CLUSTER = 5;

    // Notify clients, skip neighbour shape updates and suppress drops.
    private static final int PLACE_FLAGS = 50;

    /**
     * Static, so it lives as long as the class does; onServerStopped zeroes it so that a later
     * server in the same process starts the interval afresh.
     */
    private static int tickCounter;

    private FossilDepositWorldEvents() {
    }

    /**
     * Only server-side loads in the three allowed dimensions feed the queue, and only while both
     * feature toggles are on.
     */
    @SubscribeEvent
    public static void onChunkLoad(ChunkEvent.Load event) {
        if (!IModeFeatures.necromancyEnabled() || !IModeFeatures.worldGenerationEnabled()) {
            return;
        }
        if (!(event.getLevel() instanceof ServerLevel level) || !isAllowedDimension(level)) {
            return;
        }

        ChunkPos chunkPos = event.getChunk().m_7697_();
        FossilGenerationData data = FossilGenerationData.get(level);
        // Freshly generated chunks are registered, while chunks read back from storage go through
        // enqueueIfEligible, whose rules live in FossilGenerationData.
        if (event.isNewChunk()) {
            data.registerNewChunk(chunkPos);
        } else {
            data.enqueueIfEligible(chunkPos);
        }
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (!IModeFeatures.necromancyEnabled() || !IModeFeatures.worldGenerationEnabled()
                || event.phase != TickEvent.Phase.END) {
            return;
        }
        // Counted only on end phases with both toggles on, so disabled periods do not advance the
        // interval.
        tickCounter++;
        if (tickCounter % PROCESS_INTERVAL_TICKS != 0) {
            return;
        }

        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) {
            return;
        }

        for (ServerLevel level : server.m_129785_()) {
            if (!isAllowedDimension(level)) {
                continue;
            }

            FossilGenerationData data = FossilGenerationData.get(level);
            int generatedThisDimension = 0;
            int examinedThisDimension = 0;
            // Stops when the generated budget, the examined budget or the queue runs out; for
            // example, 48 failing entries end the dimension's turn with zero generated.
            while (generatedThisDimension < CHUNKS_PER_INTERVAL_PER_DIMENSION
                    && examinedThisDimension < MAX_QUEUE_ENTRIES_EXAMINED_PER_DIMENSION
                    && data.hasPending()) {
                FossilGenerationData.PendingFossilChunk pending = data.poll();
                if (pending == null) {
                    break;
                }
                examinedThisDimension++;
                // Only entries that wrote at least one block count toward the generated budget,
                // while every polled entry counts toward the examined one.
                if (process(level, data, pending)) {
                    generatedThisDimension++;
                }
            }
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        tickCounter = 0;
    }

    /**
     * Returns true only when the chunk was present and at least one block was written. A missing
     * chunk is requeued with its ready count raised by one, so an entry at 39 goes back as 40, and
     * the next miss defers it until the chunk loads again. No generation is attempted for a
     * missing chunk.
     */
    private static boolean process(ServerLevel level, FossilGenerationData data, FossilGenerationData.PendingFossilChunk pending) {
        LevelChunk chunk = level.m_7726_().m_7131_(pending.chunkPos().f_45578_, pending.chunkPos().f_45579_);
        if (chunk == null) {
            if (pending.readyAttempts() < MAX_READY_RETRIES) {
                data.requeue(new FossilGenerationData.PendingFossilChunk(
                        pending.chunkPos(),
                        pending.readyAttempts() + 1,
                        pending.generationAttempts()
                ));
            } else {
                data.deferUntilNextLoad(pending.chunkPos());
            }
            return false;
        }
        return generateAndFinalize(level, data, pending) > 0;
    }

    /**
     * Runs placement and then decides what happens to the entry. If it placed zero blocks and
     * generationAttempts is below 4, the entry is requeued with the ready count reset to 0 and the
     * generation count raised, so the next round draws a new seed. In every other case, including
     * zero on round 4, the chunk is marked processed; so rounds 0 to 3 can requeue and round 4
     * always finalizes.
     */
    private static int generateAndFinalize(ServerLevel level, FossilGenerationData data, FossilGenerationData.PendingFossilChunk pending) {
        int placed = tryPlaceClusters(level, pending.chunkPos(), pending.generationAttempts());
        if (placed <= 0 && pending.generationAttempts() < MAX_GENERATION_RETRIES) {
            data.requeue(new FossilGenerationData.PendingFossilChunk(pending.chunkPos(), 0, pending.generationAttempts() + 1));
            return 0;
        }
        data.markProcessed(pending.chunkPos());
        return placed;
    }

    /**
     * Returns the blocks written across all cluster slots for one chunk and round. The seed XORs
     * the value from m_7328_, both chunk coordinates scaled by fixed multipliers, a per-dimension
     * salt and the round scaled by another constant, so neighbouring chunks and later rounds get
     * different seeds.
     */
    private static int tryPlaceClusters(ServerLevel level, ChunkPos chunkPos, int generationAttempt) {
        // Salt chosen by dimension key, using the same key tests as the chance gate and candidate
        // dispatch below.
        long salt = level.m_46472_() == Level.f_46429_
                ? 1376954779718948L
                : level.m_46472_() == Level.f_46430_ ? 4994004105569719113L : 77306514327884L;
        RandomSource random = RandomSource.m_216335_(
                level.m_7328_()
                        ^ (long) chunkPos.f_45578_ * 341873128712L
                        ^ (long) chunkPos.f_45579_ * 132897987541L
                        ^ salt
                        ^ (long) generationAttempt * 0x9E3779B97F4A7C15L
        );
        int chance = level.m_46472_() == Level.f_46429_
                ? NETHER_CHANCE_DENOMINATOR
                : level.m_46472_() == Level.f_46430_
                        ? END_CHANCE_DENOMINATOR
                        : OVERWORLD_CHANCE_DENOMINATOR;
        // A non-zero roll skips the whole chunk and returns 0, which generateAndFinalize treats
        // like a failed round.
        if (random.m_188503_(chance) != 0) {
            return 0;
        }

        // For example, bonus draws of 0 and 3 give 4 + 1 + 0 = 5 cluster slots.
        int clusterAttempts = GUARANTEED_CLUSTERS_PER_CHUNK
                + (random.m_188503_(FIRST_EXTRA_CLUSTER_CHANCE_DENOMINATOR) == 0 ? 1 : 0)
                + (random.m_188503_(SECOND_EXTRA_CLUSTER_CHANCE_DENOMINATOR) == 0 ? 1 : 0);
        int totalPlaced = 0;
        for (int cluster = 0; cluster < clusterAttempts; cluster++) {
            // A slot ends after its first boss-body cluster or its first ordinary cluster of at
            // least 8 blocks. A 5-block cluster is kept but another candidate is tried, so one
            // slot can write several small clusters.
            for (int candidateTry = 0; candidateTry < CANDIDATE_RETRIES_PER_CLUSTER; candidateTry++) {
                Candidate candidate = randomCandidate(level, chunkPos, random);
                if (candidate == null) {
                    continue;
                }
                // Context depends on the candidate position and on whether its kind is NETHER or
                // SEDIMENT; body type is rolled from that context, while the tier is rolled
                // independently.
                NecromancyFossilSelections.FossilContext context = NecromancyFossilSelections.inferContext(
                        level,
                        candidate.pos(),
                        candidate.kind() == FossilKind.NETHER,
                        candidate.kind() == FossilKind.SEDIMENT
                );
                NecromancyBodyType bodyType = NecromancyFossilSelections.rollBodyType(random, context);
                NecromancyPreservationTier tier = NecromancyFossilSelections.rollTier(random);
                int clusterPlaced = placeConnectedCluster(level, chunkPos, candidate, bodyType, tier, random);
                totalPlaced += clusterPlaced;
                if (!NecromancyFossilSelections.isBossBody(bodyType)
                        && clusterPlaced < MIN_ACCEPTABLE_ORDINARY_CLUSTER) {
                    continue;
                }
                break;
            }
        }
        return totalPlaced;
    }

    /**
     * Dispatches on the dimension key: f_46429_ goes to the nether prober, f_46430_ to the end
     * prober, and any other key, including f_46428_, to the overworld prober. Each prober returns
     * null when all its probes miss.
     */
    private static Candidate randomCandidate(ServerLevel level, ChunkPos chunkPos, RandomSource random) {
        if (level.m_46472_() == Level.f_46429_) {
            return randomNetherCandidate(level, chunkPos, random);
        }
        if (level.m_46472_() == Level.f_46430_) {
            return randomEndCandidate(level, chunkPos, random);
        }
        return randomOverworldCandidate(level, chunkPos, random);
    }

    /**
     * One call in ten first tries the bottom band, and if that misses, up to 256 columns are
     * probed. In each column, minY is m_141937_() plus 6 and maxY is the lesser of two below the
     * OCEAN_FLOOR_WG height and m_151558_() minus 8; columns where maxY is not above minY are
     * skipped.
     */
    private static Candidate randomOverworldCandidate(ServerLevel level, ChunkPos chunkPos, RandomSource random) {
        if (random.m_188503_(10) == 0) {
            Candidate bedrock = findBedrockBandCandidate(level, chunkPos, random);
            if (bedrock != null) {
                return bedrock;
            }
        }
        for (int probe = 0; probe < 256; probe++) {
            int x = interiorX(chunkPos, random);
            int z = interiorZ(chunkPos, random);
            int floor = level.m_6924_(Heightmap.Types.OCEAN_FLOOR_WG, x, z);
            int minY = level.m_141937_() + 6;
            int maxY = Math.min(floor - 2, level.m_151558_() - 8);
            if (maxY <= minY) {
                continue;
            }
            int y;
            // A quarter of probes target the band just under the floor. With floor 64 and a low
            // minY, shallowTop 62 and shallowBottom 55 give y from 55 to 62; both ends are clamped
            // up to minY so the band never drops below it.
            if (random.m_188503_(4) == 0) {
                int shallowTop = Math.max(minY, floor - 2);
                int shallowBottom = Math.max(minY, floor - 9);
                y = shallowBottom + random.m_188503_(shallowTop - shallowBottom + 1);
            } else {
                y = minY + random.m_188503_(maxY - minY + 1);
            }
            BlockPos pos = new BlockPos(x, y, z);
            FossilKind kind = fossilKind(level, pos);
            // Accepted only where the block maps to a fossil kind and its six neighbours pass
            // isBuriedHost; the kind found here becomes the whole cluster's kind.
            if (kind != null && isBuriedHost(level, pos)) {
                return new Candidate(pos, kind, PlacementMode.BURIED);
            }
        }
        return null;
    }

    /**
     * Probes 48 positions in the six layers starting at m_141937_(), accepting only DEEP-kind
     * blocks that pass isBuriedHost.
     */
    private static Candidate findBedrockBandCandidate(ServerLevel level, ChunkPos chunkPos, RandomSource random) {
        int min = level.m_141937_();
        for (int probe = 0; probe < 48; probe++) {
            BlockPos pos = new BlockPos(
                    interiorX(chunkPos, random),
                    min + random.m_188503_(6),
                    interiorZ(chunkPos, random)
            );
            if (fossilKind(level, pos) == FossilKind.DEEP && isBuriedHost(level, pos)) {
                return new Candidate(pos, FossilKind.DEEP, PlacementMode.BURIED);
            }
        }
        return null;
    }

    /**
     * Works in three stages, in order. One call in five probes y 8 to 22 for a buried NETHER host
     * with an f_13132_-tagged fluid within 40 blocks above. Failing that, one call in four probes
     * y 20 to 115 for a surface host. Otherwise up to 256 buried probes run between the clamped
     * minY and maxY.
     */
    private static Candidate randomNetherCandidate(ServerLevel level, ChunkPos chunkPos, RandomSource random) {
        if (random.m_188503_(5) == 0) {
            for (int probe = 0; probe < 96; probe++) {
                BlockPos pos = new BlockPos(
                        interiorX(chunkPos, random),
                        8 + random.m_188503_(15),
                        interiorZ(chunkPos, random)
                );
                if (fossilKind(level, pos) == FossilKind.NETHER && isBuriedHost(level, pos)
                        && hasLavaAbove(level, pos, 40)) {
                    return new Candidate(pos, FossilKind.NETHER, PlacementMode.BURIED);
                }
            }
        }
        if (random.m_188503_(4) == 0) {
            for (int probe = 0; probe < 128; probe++) {
                BlockPos pos = new BlockPos(
                        interiorX(chunkPos, random),
                        20 + random.m_188503_(96),
                        interiorZ(chunkPos, random)
                );
                if (fossilKind(level, pos) == FossilKind.NETHER && isSurfaceHost(level, pos)) {
                    return new Candidate(pos, FossilKind.NETHER, PlacementMode.SURFACE);
                }
            }
        }

        // When m_141937_() + 6 is at most 8 and m_151558_() - 8 is at least 116, the range is 8 to
        // 116; if the clamps leave no range, the method returns null at once.
        int minY = Math.max(level.m_141937_() + 6, 8);
        int maxY = Math.min(level.m_151558_() - 8, 116);
        if (maxY <= minY) {
            return null;
        }
        for (int probe = 0; probe < 256; probe++) {
            BlockPos pos = new BlockPos(
                    interiorX(chunkPos, random),
                    minY + random.m_188503_(maxY - minY + 1),
                    interiorZ(chunkPos, random)
            );
            if (fossilKind(level, pos) == FossilKind.NETHER && isBuriedHost(level, pos)) {
                return new Candidate(pos, FossilKind.NETHER, PlacementMode.BURIED);
            }
        }
        return null;
    }

    /**
     * Up to 256 columns are probed, with y from max(m_141937_() + 5, 0) up to two below the
     * OCEAN_FLOOR_WG height, capped at m_151558_() minus 8; only buried END-kind hosts are
     * accepted.
     */
    private static Candidate randomEndCandidate(ServerLevel level, ChunkPos chunkPos, RandomSource random) {
        for (int probe = 0; probe < 256; probe++) {
            int x = interiorX(chunkPos, random);
            int z = interiorZ(chunkPos, random);
            int surface = level.m_6924_(Heightmap.Types.OCEAN_FLOOR_WG, x, z);
            int minY = Math.max(level.m_141937_() + 5, 0);
            int maxY = Math.min(surface - 2, level.m_151558_() - 8);
            if (maxY <= minY) {
                continue;
            }
            BlockPos pos = new BlockPos(x, minY + random.m_188503_(maxY - minY + 1), z);
            if (fossilKind(level, pos) == FossilKind.END && isBuriedHost(level, pos)) {
                return new Candidate(pos, FossilKind.END, PlacementMode.BURIED);
            }
        }
        return null;
    }

    /**
     * Grows one cluster breadth-first from the candidate, then writes it. Boss bodies target 1
     * block within radius 1, mass burials 32 to 56 blocks within radius 6, and the rest 14 to 28
     * blocks within radius 4. Positions are collected first and written afterwards, so host checks
     * during growth see the world before this cluster alters it. The return counts only writes
     * that m_7731_ reported as successful.
     */
    private static int placeConnectedCluster(
            ServerLevel level,
            ChunkPos chunkPos,
            Candidate start,
            NecromancyBodyType bodyType,
            NecromancyPreservationTier tier,
            RandomSource random
    ) {
        boolean bossBody = NecromancyFossilSelections.isBossBody(bodyType);
        boolean massBurial = !bossBody && random.m_188503_(MASS_BURIAL_DENOMINATOR) == 0;
        int target = bossBody
                ? 1
                : massBurial
                        ? MASS_CLUSTER_MIN + random.m_188503_(MASS_CLUSTER_VARIANCE)
                        : NORMAL_CLUSTER_MIN + random.m_188503_(NORMAL_CLUSTER_VARIANCE);
        int maxRadius = bossBody ? 1 : massBurial ? 6 : 4;
        int maxRadiusSquared = maxRadius * maxRadius;
        List<BlockPos> placed = new ArrayList<>();
        Queue<BlockPos> frontier = new ArrayDeque<>();
        frontier.add(start.pos());
        Set<BlockPos> seen = new HashSet<>();
        seen.add(start.pos());

        // Growth also stops when the frontier empties, so sparse host rock can leave a cluster
        // well under its target.
        while (!frontier.isEmpty() && placed.size() < target) {
            BlockPos current = frontier.poll();
            // Keeps every block inside the chunk being processed: the x and z shifted right by 4
            // must equal the chunk coordinates.
            if ((current.m_123341_() >> 4) != chunkPos.f_45578_
                    || (current.m_123343_() >> 4) != chunkPos.f_45579_) {
                continue;
            }
            int dx = current.m_123341_() - start.pos().m_123341_();
            int dy = current.m_123342_() - start.pos().m_123342_();
            int dz = current.m_123343_() - start.pos().m_123343_();
            // Squared distance from the start; for example, offset (2,2,2) gives 12, which is
            // inside radius 4's limit of 16 but outside a boss body's limit of 1.
            if (dx * dx + dy * dy + dz * dz > maxRadiusSquared) {
                continue;
            }
            // Every member must share the start's kind, so a cluster never crosses into another
            // rock group, and must pass the host test for the start's mode.
            if (fossilKind(level, current) != start.kind() || !isClusterHost(level, current, start.mode())) {
                continue;
            }

            placed.add(current.m_7949_());
            // Neighbours are queued in a shuffled order, so with a first-in first-out frontier and
            // a size cap the cluster's shape varies from roll to roll.
            List<Direction> directions = new ArrayList<>(List.of(Direction.values()));
            while (!directions.isEmpty()) {
                Direction direction = directions.remove(random.m_188503_(directions.size()));
                // Surface clusters never grow downward.
                if (start.mode() == PlacementMode.SURFACE && direction == Direction.DOWN) {
                    continue;
                }
                BlockPos next = current.m_121945_(direction);
                // The seen set keeps a position from being queued twice, even after it was
                // rejected, so each position is tested at most once.
                if (seen.add(next)) {
                    frontier.add(next);
                }
            }
        }

        int successfulPlacements = 0;
        for (BlockPos pos : placed) {
            if (level.m_7731_(pos, start.kind().block().m_49966_()
                    .m_61124_(FossilDepositBlock.BODY_TYPE, bodyType)
                    .m_61124_(FossilDepositBlock.PRESERVATION_TIER, tier), PLACE_FLAGS)) {
                successfulPlacements++;
            }
        }
        return successfulPlacements;
    }

    /**
     * For buried clusters, a member needs a fossil kind, a state that fails m_60795_, a fluid
     * state that passes m_76178_ and a non-negative m_60800_ value. Unlike isBuriedHost, this
     * tests only the block itself and not its neighbours, so cluster members may touch open space.
     * Surface clusters reuse isSurfaceHost.
     */
    private static boolean isClusterHost(ServerLevel level, BlockPos pos, PlacementMode mode) {
        if (mode == PlacementMode.SURFACE) {
            return isSurfaceHost(level, pos);
        }
        BlockState state = level.m_8055_(pos);
        return fossilKind(level, pos) != null
                && !state.m_60795_()
                && state.m_60819_().m_76178_()
                && state.m_60800_(level, pos) >= 0.0F;
    }

    /**
     * Requires a fossil kind at pos. Each of the six neighbours must pass m_46805_, fail m_60795_
     * and have a fluid state passing m_76178_; the first neighbour that fails returns false.
     */
    private static boolean isBuriedHost(ServerLevel level, BlockPos pos) {
        if (fossilKind(level, pos) == null) {
            return false;
        }
        for (Direction direction : Direction.values()) {
            BlockPos neighbor = pos.m_121945_(direction);
            if (!level.m_46805_(neighbor)) {
                return false;
            }
            BlockState state = level.m_8055_(neighbor);
            if (state.m_60795_() || !state.m_60819_().m_76178_()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Needs a fossil kind at pos and both vertical neighbours passing m_46805_. The block above
     * must pass m_60795_ and the block below must fail it, with both fluid states passing
     * m_76178_; side neighbours are not checked.
     */
    private static boolean isSurfaceHost(ServerLevel level, BlockPos pos) {
        if (fossilKind(level, pos) == null
                || !level.m_46805_(pos.m_7494_())
                || !level.m_46805_(pos.m_7495_())) {
            return false;
        }
        BlockState above = level.m_8055_(pos.m_7494_());
        BlockState below = level.m_8055_(pos.m_7495_());
        return above.m_60795_() && above.m_60819_().m_76178_()
                && !below.m_60795_() && below.m_60819_().m_76178_();
    }

    /**
     * Maps the block at pos to a kind by dimension. The f_46430_ dimension accepts one block type
     * as END and f_46429_ accepts five as NETHER; every other dimension checks the DEEP, SOIL,
     * GRAVEL and SEDIMENT groups in that order. Null means the block cannot host a fossil.
     */
    private static FossilKind fossilKind(ServerLevel level, BlockPos pos) {
        Block block = level.m_8055_(pos).m_60734_();
        if (level.m_46472_() == Level.f_46430_) {
            return block == Blocks.f_50259_ ? FossilKind.END : null;
        }
        if (level.m_46472_() == Level.f_46429_) {
            return block == Blocks.f_50134_
                    || block == Blocks.f_50136_
                    || block == Blocks.f_50135_
                    || block == Blocks.f_50137_
                    || block == Blocks.f_50730_
                            ? FossilKind.NETHER
                            : null;
        }
        if (block == Blocks.f_50069_
                || block == Blocks.f_152550_
                || block == Blocks.f_152496_
                || block == Blocks.f_152497_) {
            return FossilKind.DEEP;
        }
        if (block == Blocks.f_50493_
                || block == Blocks.f_50546_
                || block == Blocks.f_152549_) {
            return FossilKind.SOIL;
        }
        if (block == Blocks.f_49994_) {
            return FossilKind.GRAVEL;
        }
        if (block == Blocks.f_50129_
                || block == Blocks.f_220864_
                || block == Blocks.f_220843_) {
            return FossilKind.SEDIMENT;
        }
        return null;
    }

    /**
     * Scans from 1 to maxDistance blocks above pos, stopping before m_151558_(), and returns true
     * at the first fluid in tag f_13132_. For example, pos at y 10 with distance 40 checks y 11 to
     * 50.
     */
    private static boolean hasLavaAbove(ServerLevel level, BlockPos pos, int maxDistance) {
        BlockPos.MutableBlockPos cursor = pos.m_122032_();
        for (int dy = 1; dy <= maxDistance && pos.m_123342_() + dy < level.m_151558_(); dy++) {
            cursor.m_122178_(pos.m_123341_(), pos.m_123342_() + dy, pos.m_123343_());
            if (level.m_6425_(cursor).m_205070_(FluidTags.f_13132_)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Offset 1 plus a draw below 14 picks columns 1 to 14 from m_45604_(), so offsets 0 and 15 are
     * never chosen.
     */
    private static int interiorX(ChunkPos chunkPos, RandomSource random) {
        return chunkPos.m_45604_() + 1 + random.m_188503_(14);
    }

    private static int interiorZ(ChunkPos chunkPos, RandomSource random) {
        return chunkPos.m_45605_() + 1 + random.m_188503_(14);
    }

    /**
     * Only the three dimension keys compared here take part; both event handlers return early for
     * any other level.
     */
    private static boolean isAllowedDimension(ServerLevel level) {
        return level.m_46472_() == Level.f_46428_
                || level.m_46472_() == Level.f_46429_
                || level.m_46472_() == Level.f_46430_;
    }

    /**
     * Host rock groups: each maps to its own fossil deposit block, and a cluster stays within one
     * group.
     */
    private enum FossilKind {
        SOIL,
        GRAVEL,
        SEDIMENT,
        NETHER,
        DEEP,
        END;

        private FossilDepositBlock block() {
            return switch (this) {
                case SOIL -> ModBlocks.FOSSILIZED_SOIL.get();
                case GRAVEL -> ModBlocks.FOSSILIZED_GRAVEL.get();
                case SEDIMENT -> ModBlocks.FOSSILIZED_SEDIMENT.get();
                case NETHER -> ModBlocks.NETHER_FOSSIL_DEPOSIT.get();
                case DEEP -> ModBlocks.DEEP_FOSSIL_DEPOSIT.get();
                case END -> ModBlocks.END_FOSSIL_DEPOSIT.get();
            };
        }
    }

    /**
     * BURIED clusters spread in all six directions through blocks passing the buried member test,
     * while SURFACE ones use isSurfaceHost and never grow downward.
     */
    private enum PlacementMode {
        BURIED,
        SURFACE
    }

    /**
     * A chosen start position, its kind and the mode that governs the whole cluster's growth.
     */
    private record Candidate(BlockPos pos, FossilKind kind, PlacementMode mode) {
    }
}
